/*
 * Walks the local stock-take flow across its activities: setup picks a store and a master file,
 * the scanner counts scans per bin in the Room item table, the dashboard exports a CSV and uploads
 * it to TestHost.hq, and batch review, bin detail and item detail rename or delete what was
 * counted. Each activity is built from the intent its predecessor started, and results are read
 * from views, SessionManager and ItemDao. Every test starts with the stock-take session and the
 * item table cleared. The last two tests check ItemDao and BinManager directly.
 */
package com.example.dmg

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.inputmethod.EditorInfo
import android.widget.*
import androidx.appcompat.app.AlertDialog
import com.example.dmg.data.AppDatabase
import com.example.dmg.data.Item
import com.example.dmg.data.ItemDao
import com.example.dmg.utils.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StockTakeFlowTest {

    private val ctx get() = RuntimeEnvironment.getApplication()
    private val session get() = SessionManager(ctx)
    /**
     * Runs one suspend DAO block to completion on the test thread, so its result is ready before
     * the next assertion.
     */
    private fun <T> db(block: suspend ItemDao.() -> T): T = runBlocking { AppDatabase.getDatabase(ctx).itemDao().block() }
    private fun seed(vararg rows: Triple<String, String, Int>) = db {
        // Clears the table first, then stores each triple as barcode, bin and quantity, with the
        // name N plus the code and one shared store.
        clearAll(); rows.forEach { (code, bin, qty) -> insert(Item(0, code, "N$code", qty, "Max Village", bin)) }
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun clickYes() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Lazy, so one temp file serves a whole test; after the header and blank line are left out,
     * two barcodes are loaded.
     */
    private val master by lazy {
        File.createTempFile("master", ".csv").apply { writeText("barcode,description\n6001234500017,Boots\n6001234500024,Dress\n\n") }
    }
    /**
     * Without MASTER_URI the scanner reports that no master file arrived.
     */
    private fun scanner(withMaster: Boolean = true) = Robolectric.buildActivity(StockTakeScannerActivity::class.java,
        Intent(ctx, StockTakeScannerActivity::class.java).putExtra("STORE", "Max Sarit")
            .apply { if (withMaster) putExtra("MASTER_URI", Uri.fromFile(master).toString()) }).setup().get()
    /** Types as a scanner does, a character at a time, then lets the add's 300 ms wait pass. */
    private fun EditText.scan(code: String) {
        // Appending rather than calling setText fires a separate text change for every character.
        code.forEach { text.append(it); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }
    private fun binDetail(bin: String) = Robolectric.buildActivity(BinDetailActivity::class.java,
        Intent(ctx, BinDetailActivity::class.java).putExtra("BIN_CODE", bin)).setup().get()
    private fun menu(a: BinDetailActivity, id: Int) {
        a.findViewById<ImageButton>(R.id.btnMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
    }

    @Before
    fun setUp() {
        TestHost.hq
        // Clearing the session and items keeps one test's store, bin and scans out of the next.
        session.clearStocktakeSession()
        db { clearAll() }
    }

    @Test
    fun setupPicksStoreAndMasterThenStartsScanner() {
        val a = Robolectric.buildActivity(StockTakeSetupActivity::class.java).setup().get()
        // Index 3 is the store that is later passed on as STORE.
        a.findViewById<Spinner>(R.id.spinnerStore).setSelection(3)
        a.findViewById<Button>(R.id.btnLoadMaster).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(master)))
        assertEquals("✔ Master File Selected", a.findViewById<TextView>(R.id.txtMasterFile).text.toString())
        a.findViewById<Button>(R.id.btnStart).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(StockTakeScannerActivity::class.java.name, next.component!!.className)
        assertEquals("Max Sarit", next.getStringExtra("STORE"))
        // The master file travels on as the URI string it was picked with, and the session keeps
        // it too.
        assertEquals(Uri.fromFile(master).toString(), next.getStringExtra("MASTER_URI"))
        assertEquals("Max Sarit", session.getStocktakeStore())
        assertEquals(Uri.fromFile(master).toString(), session.getMasterUri())
        // Setup finishes itself once the scanner has started.
        assertTrue(a.isFinishing)
    }

    @Test
    fun scannerCountsScansPerBinClosesAndEditsBinsAndOffersDashboard() {
        val a = scanner()
        assertEquals("Loaded 2 Barcodes", toast())
        val bin = a.findViewById<EditText>(R.id.edtBin)
        val barcode = a.findViewById<EditText>(R.id.edtBarcode)
        val binQty = a.findViewById<TextView>(R.id.txtCurrentBinQty)
        // With an empty session the scanner starts at the store's first bin, MXSC-001.
        assertEquals("MXSC-001", bin.text.toString())
        barcode.scan("6001234500017")
        // waitFor polls until the label shows the count, since it may change only after scan has
        // returned.
        TestHost.waitFor("first scan") { binQty.text == "Bin Qty 1" }
        barcode.scan("6001234500017")
        TestHost.waitFor("second scan") { binQty.text == "Bin Qty 2" }
        assertEquals("Items 2", a.findViewById<TextView>(R.id.txtTotalScans).text)
        // Two scans of one code in one bin make a single row with quantity 2.
        assertEquals(listOf(Triple("MXSC-001", "Max Sarit", 2)), db { getAll() }.map { Triple(it.bin, it.store, it.quantity) })

        a.findViewById<Button>(R.id.btnCloseBin).performClick()
        TestHost.waitFor("closed bin") { binQty.text == "Bin Qty 0" }
        // Closing moves on to MXSC-002, saves it in the session, resets the bin count and counts
        // one closed bin.
        assertEquals("MXSC-002", bin.text.toString())
        assertEquals("MXSC-002", session.getCurrentBin())
        assertEquals("Closed 1", a.findViewById<TextView>(R.id.txtClosedBins).text)

        a.findViewById<Button>(R.id.btnEditBin).performClick()
        assertTrue(bin.isEnabled)
        bin.setText(" MXSC-050 ")
        bin.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // On Done the bin is trimmed, saved to the session and the field is locked again.
        assertEquals("MXSC-050", session.getCurrentBin())
        assertTrue(!bin.isEnabled)
        barcode.scan("6001234500024")
        TestHost.waitFor("scan in edited bin") { db { getItem("6001234500024", "MXSC-050") } != null }

        a.onBackPressed()
        clickYes()
        // Back, once confirmed, opens the dashboard.
        assertEquals(StockTakeDashboardActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun scannerRefusesBadBarcodesAndScansWithoutMaster() {
        val none = scanner(withMaster = false)
        assertEquals("No Master File Received", toast())
        none.findViewById<EditText>(R.id.edtBarcode).scan("6001234500017")
        // Without a master file a scan is refused before the code itself is checked.
        assertEquals("Load Master File first", toast())

        val edt = scanner().findViewById<EditText>(R.id.edtBarcode)
        // The four cases are an unknown 13-digit code, a letter, 14 digits and 8 digits; every
        // refusal also empties the field.
        for ((code, msg) in listOf("6009999999999" to "Barcode not found in Master File",
            "60012345a" to "Barcode must be 9-13 digits", "60012345000170" to "Barcode must be 9-13 digits",
            "60012345" to "Barcode must be 9-13 digits")) {
            ShadowToast.reset()
            edt.setText(code)
            edt.onEditorAction(EditorInfo.IME_ACTION_DONE)
            // The code is passed as the assertion message, so a failure names the input that
            // caused it.
            assertEquals(code, msg, toast())
            assertEquals("", edt.text.toString())
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Idling first lets any pending save run, so a count of 0 shows nothing was stored.
        assertEquals(0, db { getScanCount() })
    }

    @Test
    fun dashboardExportsThenUploadsOnlyWhenHqAnswers() {
        seed(Triple("6001234500017", "MXVM-001", 2), Triple("6001234500024", "MXVM-002", 1))
        session.saveStocktakeStore("Max Village")
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "flow-device")
        val now = System.currentTimeMillis()
        // A login session valid for another minute supplies the scannedBy name checked on the
        // uploaded batch.
        session.saveLoginSession(2, "amina", "Amina Njeri", "staff", listOf("Max Village"), "tok", now, now + 60_000, now + 60_000)
        val written = mutableListOf<ByteArrayOutputStream>()
        // Downloads items 1 to 3 each get their own buffer, and only a buffer that is opened is
        // added to written.
        for (n in 1..3) shadowOf(ctx.contentResolver).registerOutputStreamSupplier(
            Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/$n")) { ByteArrayOutputStream().also { written += it } }
        val a = Robolectric.buildActivity(StockTakeDashboardActivity::class.java).setup().get()
        // Scans sums the quantities, 2 plus 1 is 3, while Closed Bins counts the two distinct
        // bins.
        TestHost.waitFor("counts") { a.findViewById<TextView>(R.id.txtScans).text == "Scans : 3" }
        assertEquals("Closed Bins : 2", a.findViewById<TextView>(R.id.txtClosedBins).text)

        a.findViewById<Button>(R.id.btnExport).performClick()
        TestHost.waitFor("export dialog") { ShadowDialog.getLatestDialog() != null }
        val insert = shadowOf(ctx.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        // The name is the store with its space turned into an underscore, then the first and last
        // bins without dashes: MXVM001-MXVM002.
        assertEquals("Max_Village_MXVM001-MXVM002.csv", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Download/StockEase", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("Store,Bin,Barcode,Quantity\nMax Village,MXVM-001,6001234500017,2\nMax Village,MXVM-002,6001234500024,1\n",
            written.single().toString("UTF-8"))

        val before = TestHost.hq.batches.size
        // With the server stopped the upload fails and both items stay in the table; start runs in
        // finally so later tests still reach the server.
        TestHost.hq.stop()
        try {
            clickYes()
            TestHost.waitFor("failed upload") { toast() == "Upload Failed" }
        } finally {
            TestHost.hq.start()
        }
        assertEquals(2, db { getAll() }.size)

        val first = dialog()
        a.findViewById<Button>(R.id.btnExport).performClick()
        // A new dialog, not the one left over from the failed upload, must appear before
        // confirming.
        TestHost.waitFor("second export dialog") { ShadowDialog.getLatestDialog() !== first }
        clickYes()
        TestHost.waitFor("upload") { a.isFinishing }
        assertEquals("Upload Successful", toast())
        val batch = TestHost.hq.batches.drop(before).single()
        assertEquals(listOf("6001234500017" to "MXVM-001", "6001234500024" to "MXVM-002"), batch.items.map { it.barcode to it.bin })
        // The batch totals the quantities, 2 plus 1 is 3, and records the first and last bins in
        // order.
        assertEquals(listOf("Max Village", "MXVM-001", "MXVM-002", "3"), listOf(batch.storeNo, batch.firstBin, batch.lastBin, "${batch.totalQty}"))
        assertEquals("amina" to "flow-device", batch.scannedBy to batch.deviceId)
        // A successful upload empties the table and returns to the scanner.
        assertEquals(0, db { getAll() }.size)
        assertEquals(StockTakeScannerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun dashboardNewStoreClearsSessionAndItems() {
        seed(Triple("6001234500017", "MXVM-001", 1))
        session.saveStocktakeStore("Max Village")
        val a = Robolectric.buildActivity(StockTakeDashboardActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.btnNewStore).performClick()
        clickYes()
        TestHost.waitFor("new store") { a.isFinishing }
        assertEquals(0, db { getScanCount() })
        // New store clears the saved store to an empty string, deletes the items and goes back to
        // setup.
        assertEquals("", session.getStocktakeStore())
        assertEquals(StockTakeSetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun batchReviewOpensBinThatCanBeRenamedAndDeleted() {
        seed(Triple("6001234500017", "A-01", 3), Triple("6001234500024", "A-01", 1), Triple("6001234500031", "A-02", 1))
        val review = Robolectric.buildActivity(BatchReviewActivity::class.java).setup().get()
        val bins = review.findViewById<ListView>(R.id.listBins)
        // Waits for both the bin count and the adapter, since either may be set after setup
        // returns.
        TestHost.waitFor("bins") { review.findViewById<TextView>(R.id.txtBins).text == "Bins 2" && bins.adapter != null }
        assertEquals("Items 5", review.findViewById<TextView>(R.id.txtItems).text)
        // Row 0 is A-01, the lower code, which holds two of the three items.
        bins.performItemClick(null, 0, 0)
        val open = shadowOf(review).nextStartedActivity
        val detail = Robolectric.buildActivity(BinDetailActivity::class.java, open).setup().get()
        val list = detail.findViewById<ListView>(R.id.listItems)
        TestHost.waitFor("bin items") { detail.findViewById<TextView>(R.id.txtItemCount).text == "2 Items" }
        // A quantity above 1 is shown after the barcode, while a quantity of 1 shows the barcode
        // alone.
        assertEquals(listOf("6001234500017      Qty 3", "6001234500024"), (0..1).map { list.adapter.getItem(it) })

        menu(detail, R.id.actionRenameBin)
        // The new name is trimmed and upper-cased, so " a-09 " renames every A-01 item to A-09.
        dialog().findViewById<EditText>(R.id.edtNewBin)!!.setText(" a-09 ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor("rename") { db { getAllBins() } == listOf("A-02", "A-09") }

        val other = binDetail("A-02")
        menu(other, R.id.actionDeleteBin)
        clickYes()
        TestHost.waitFor("delete bin") { other.isFinishing }
        assertEquals(listOf("A-09"), db { getAllBins() })
        val back = shadowOf(other).nextStartedActivity
        assertEquals(BatchReviewActivity::class.java.name, back.component!!.className)
        // After deleting, the detail screen returns to review with CLEAR_TOP set and finishes
        // itself.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    @Test
    fun itemDetailShowsQuantityAndDeletesTheItem() {
        seed(Triple("6001234500017", "A-05", 3), Triple("6001234500024", "A-06", 1))
        val bin = binDetail("A-05")
        TestHost.waitFor("bin items") { bin.findViewById<TextView>(R.id.txtItemCount).text == "1 Items" }
        bin.findViewById<ListView>(R.id.listItems).performItemClick(null, 0, 0)
        val item = Robolectric.buildActivity(ItemDetailActivity::class.java, shadowOf(bin).nextStartedActivity).setup().get()
        TestHost.waitFor("quantity") { item.findViewById<TextView>(R.id.txtQuantity).text == "3" }
        // An empty or zero entry leaves 3 in place; 8 is saved and shown.
        for ((typed, kept) in listOf("" to 3, "0" to 3, "8" to 8)) {
            item.findViewById<Button>(R.id.btnEditQuantity).performClick()
            // The dialog's only touchable EditText is the quantity field, prefilled with the
            // quantity stored before each pass.
            val field = dialog().window!!.decorView.touchables.filterIsInstance<EditText>().single()
            assertEquals("3", field.text.toString())
            field.setText(typed)
            clickYes()
            TestHost.waitFor("quantity $kept") { item.findViewById<TextView>(R.id.txtQuantity).text == "$kept" }
            assertEquals(kept, db { getItem("6001234500017", "A-05") }!!.quantity)
        }
        item.findViewById<Button>(R.id.btnDelete).performClick()
        clickYes()
        TestHost.waitFor("delete item") { item.isFinishing }
        assertEquals("Item deleted successfully", toast())
        // Only the other bin's item is left.
        assertEquals(listOf("A-06"), db { getAll() }.map { it.bin })
    }

    @Test
    fun itemDaoCountsRenamesAndDeletes() {
        assertEquals(0, db { getScanCount() })
        seed(Triple("111111111", "A-02", 2), Triple("222222222", "A-01", 1), Triple("333333333", "A-01", 4))
        // getScanCount sums quantities, 2 plus 1 plus 4 is 7, rather than counting rows.
        assertEquals(7, db { getScanCount() })
        // A bin with no items gives 0.
        assertEquals(listOf(5, 0), listOf("A-01", "none").map { b -> db { getBinQuantity(b) } })
        // Bins are listed once each and sorted, so A-01 comes before A-02 even though it was
        // seeded second.
        assertEquals(listOf("A-01", "A-02"), db { getAllBins() })
        val y = db { getItem("222222222", "A-01") }!!
        assertEquals(null, db { getItem("222222222", "A-02") })
        db { updateQuantity(y.id, 6) }
        // Only the row with y's id changes; A-01's rows come back in insertion order, 6 then 4.
        assertEquals(listOf(6, 4), db { getItemsByBin("A-01") }.map { it.quantity })
        db { renameBin("A-01", "B-01") }
        assertEquals(listOf("A-02", "B-01"), db { getAllBins() })
        // deleteBin removes every row of that bin.
        db { deleteBin("B-01") }
        assertEquals(listOf("A-02"), db { getAllBins() })
        db { deleteItem(getAll().single().id) }
        assertEquals(0, db { getAll() }.size)
    }

    @Test
    fun binManagerNumbersBins() {
        // A store without its own prefix falls back to BIN-001.
        assertEquals(listOf("MXSC-001", "MXVM-001", "BIN-001"), listOf("Max Sarit", "Max Village", "Babyshop Hub").map(BinManager::getDefaultBin))
        // getNextBin adds one to the number after the last dash and keeps its width as zero
        // padding: 009 gives 010, 999 gives 1000 and 0099 gives 0100; a code with no dash, or an
        // empty one, comes back unchanged.
        assertEquals(listOf("MXSC-010", "WH-1000", "X-0100", "A1-B2-8", "BIN", ""),
            listOf("MXSC-009", "WH-999", "X-0099", "A1-B2-7", "BIN", "").map(BinManager::getNextBin))
    }
}
