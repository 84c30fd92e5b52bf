/*
 * Exercises StockTakeActivity against TestHost.hq, whose bins and scans lists show what reached
 * the server, and against the offline_sync queue read through the DAO. Before each test the queue
 * is cleared, ANDROID_ID is fixed and WorkManager is replaced by one running work on the calling
 * thread; only then is the activity built. Helpers wrap the UI steps: choosing a store, loading a
 * master CSV through the document picker, typing or entering codes and pressing dialog buttons.
 * awaitToast and TestHost.waitFor hold each assertion until the background call behind it has
 * finished.
 */
package com.example.dmg

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.example.dmg.api.ApiClient
import com.example.dmg.api.CreateBinRequest
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StockTakeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the DAO from DatabaseProvider again instead of keeping one
     * across tests.
     */
    private val dao get() = DatabaseProvider.getDatabase(app).offlineSyncDao()
    private val hq get() = TestHost.hq
    /**
     * Assigned in setUp only after WorkManager has been replaced, so the activity uses the test's
     * instance.
     */
    private lateinit var a: StockTakeActivity

    @Before
    fun setUp() {
        TestHost.hq
        // The fixed id is later read back as deviceId on a bin created at the server.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "h6-device")
        // WorkManager starts itself on a phone; here a fresh one per test, its database in memory.
        val cfg = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        // Set before the activity is built, so WorkManager.getInstance returns this instance to
        // both the app and the test.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, cfg, WorkManagerTaskExecutor(cfg.taskExecutor), true))
        // Rows left over from another test would break the exact queue assertions below.
        runBlocking { dao.clearAll() }
        a = Robolectric.buildActivity(StockTakeActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun rows() = runBlocking { dao.getAll() }
    /**
     * True once every run of the unique offline_sync work has finished; all is also true for an
     * empty list, so no enqueued work counts as idle.
     */
    private fun workIdle() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("offline_sync").get().all { it.state.isFinished }
    private fun dlg() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Checking visibility first makes a missing button fail here instead of being clicked unseen.
     */
    private fun press(which: Int) { dlg().getButton(which).run { assertEquals(View.VISIBLE, visibility); performClick() }; idle() }
    /**
     * Searches the dialog's view tree depth first and returns the first EditText it meets, or null
     * if there is none.
     */
    private fun edit(v: View = dlg().window!!.decorView): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.run { (0 until childCount).firstNotNullOfOrNull { edit(getChildAt(it)) } }

    private fun awaitToast(vararg texts: String, act: () -> Unit) {
        // Resetting first keeps an earlier toast with the same text from ending the wait straight
        // away.
        ShadowToast.reset(); act()
        TestHost.waitFor(texts[0]) { texts.any { ShadowToast.showedToast(it) } }
    }
    /**
     * Waits for either bin toast, so the step passes whether the bin was new or already present.
     */
    private fun newBin(act: () -> Unit) = awaitToast("Bin created.", "Bin already exists.", act = act)
    private fun choose(store: String) = a.findViewById<Spinner>(R.id.spinnerStore).run {
        // Selects by label rather than by position; first throws if the store is missing from the
        // spinner.
        setSelection((0 until count).first { getItemAtPosition(it) == store }); idle()
    }
    private fun pick(store: String) = newBin { choose(store) }
    private fun type(code: String) {
        a.findViewById<EditText>(R.id.edtBarcode).setText(code)
        // Lets the activity's input delay pass, so a typed code is handled without any editor
        // action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }
    private fun enter(code: String) {
        // 6 is EditorInfo.IME_ACTION_DONE, so the code is submitted as if Done were pressed.
        a.findViewById<EditText>(R.id.edtBarcode).run { setText(code); onEditorAction(6) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }
    private fun scan(code: String) = awaitToast("Saved to server") { type(code) }
    private fun master(vararg codes: String) {
        // Writes a header and then one row per code, so the toast counts codes, for example 2
        // barcodes for two codes.
        val f = File.createTempFile("master", ".csv").apply { writeText("barcode,item\n" + codes.joinToString("\n") { "$it,IT-$it" }) }
        click(R.id.btnLoadMasterFile)
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        // -1 is Activity.RESULT_OK.
        shadowOf(a).receiveResult(req.intent, -1, Intent().setData(Uri.fromFile(f))); idle()
        assertEquals("Master file loaded: ${codes.size} barcodes", toast())
        // The activity has to keep a persistable read permission on the chosen file.
        assertTrue(a.contentResolver.persistedUriPermissions.any { it.uri == Uri.fromFile(f) && it.isReadPermission })
    }
    /**
     * single fails if the bin is missing or recorded twice.
     */
    private fun hqBin(store: String, code: String) = hq.bins.single { it.storeName == store && it.binCode == code }

    @Test
    fun scanningJobReachesHqAndClosesTheBin() {
        assertEquals("Not selected", text(R.id.tvCurrentBinDisplay))
        // Choosing a store creates its first bin, BSVM-001, both in the field and at the server.
        pick("Bs Village")
        assertEquals("BSVM-001", text(R.id.edtBinNo))
        val bin = hqBin("Bs Village", "BSVM-001")
        master("6106000000011", "6106000000028")
        // A repeated code counts every time: three scans make three server rows, in scan order.
        scan("6106000000011"); scan("6106000000011"); scan("6106000000028")
        assertEquals(listOf("6106000000011", "6106000000011", "6106000000028"),
            hq.scans.filter { it.binId == bin.binId && it.barcode.startsWith("6106") }.map { it.barcode })
        assertTrue(text(R.id.tvTotalCount).startsWith("Total Items Scanned: 3 | Last Bin: BSVM-001 (3)"))
        // Closing marks BSVM-001 closed at the server and moves on to BSVM-002, which is also
        // created there.
        newBin { click(R.id.btnCloseBin) }
        assertTrue(hqBin("Bs Village", "BSVM-001").closed)
        assertEquals("BSVM-002", text(R.id.edtBinNo))
        val next = hqBin("Bs Village", "BSVM-002")

        // a bin reached by Jump has no server id yet: its scan and close wait in the queue
        click(R.id.btnBinJump)
        edit()!!.setText("BSVM-009"); press(AlertDialog.BUTTON_POSITIVE)
        awaitToast("Server bin not ready. Saved offline.") { type("6106000000028") }
        newBin { click(R.id.btnCloseBin) }
        TestHost.waitFor("queued scan and close") { rows().map { "${it.actionType} ${it.binCode} ${it.binId}" } == listOf("SAVE_SCAN BSVM-009 0", "CLOSE_BIN BSVM-009 0") }
        // Nothing went to BSVM-002 either, so the jumped-to bin's scan did not fall back to the
        // last server bin.
        assertTrue(hq.scans.none { it.binId == next.binId })
        assertTrue(!hqBin("Bs Village", "BSVM-002").closed)
    }

    @Test
    fun offlineRowsAreQueuedThenReplayedToHqInOrder() {
        master("6106000000035")
        // With the server stopped every action is queued; start runs in finally so later tests get
        // a live server even if a wait times out.
        hq.stop()
        try {
            awaitToast("Offline. Bin queued for synchronization.") { choose("Warehouse") }
            TestHost.waitFor("CREATE_BIN row") { rows().size == 1 }
            type("6106000000035")
            TestHost.waitFor("SAVE_SCAN row") { rows().size == 2 }
            click(R.id.btnCloseBin)
            // Closing queues two rows, the close and the next bin's creation, in no fixed order,
            // hence the set compared below.
            TestHost.waitFor("CLOSE_BIN and next bin rows") { rows().size == 4 && workIdle() }
        } finally {
            hq.start()
        }
        val queued = rows().map { "${it.actionType} ${it.binCode}" }
        assertEquals(listOf("CREATE_BIN WH-001", "SAVE_SCAN WH-001"), queued.take(2))
        assertEquals(setOf("CLOSE_BIN WH-001", "CREATE_BIN WH-002"), queued.drop(2).toSet())
        assertEquals("WH-002", text(R.id.edtBinNo))
        // RENAME_BIN is added by hand; the replay leaves it in the queue.
        runBlocking { dao.insert(OfflineSyncEntity(actionType = "RENAME_BIN", binId = 1, binCode = "WH-001")) }

        OfflineSyncScheduler.schedule(app)
        TestHost.waitFor("replay") { rows().map { it.actionType } == listOf("RENAME_BIN") && workIdle() }
        val bin = hqBin("Warehouse", "WH-001")
        assertTrue(bin.closed)
        // The queued scan had binId 0 but landed on WH-001's server id, so the replay gave it the
        // id of the bin created before it.
        assertEquals(bin.binId, hq.scans.single { it.barcode == "6106000000035" }.binId)
        assertEquals("h6-device", hqBin("Warehouse", "WH-002").deviceId)
    }

    @Test
    fun binsAreNumberedPerStoreAndMovedByTheBinButtons() {
        for (store in listOf("Max Sarit", "Max Village", "Bs Sarit", "Anta Sarit")) {
            pick(store)
            assertEquals(BinManager.getDefaultBin(store), text(R.id.edtBinNo))
        }
        pick("Bs Sarit")
        newBin { click(R.id.btnCloseBin) }
        assertEquals("BSSC-002", text(R.id.edtBinNo))
        pick("Max Sarit")
        pick("Bs Sarit")
        // Switching to another store and back keeps this store on BSSC-002, so the current bin is
        // held per store.
        assertEquals("BSSC-002", text(R.id.edtBinNo))
        assertEquals("ACTIVE", text(R.id.tvCurrentBinStatus))

        click(R.id.btnBinLast)
        assertEquals("No previous bin found", toast())
        click(R.id.btnBinJump)
        // The Jump dialog opens prefilled with the current bin.
        assertEquals("BSSC-002", edit()!!.text.toString())
        edit()!!.setText("BSSC-001"); press(AlertDialog.BUTTON_POSITIVE)
        // Jumping to a closed bin shows it as CLOSED instead of reopening it.
        assertEquals("BSSC-001" to "CLOSED", text(R.id.edtBinNo) to text(R.id.tvCurrentBinStatus))
        newBin { click(R.id.btnBinReset) }
        // Reset leaves BSSC-001 and returns to BSSC-002.
        assertEquals("BSSC-002", text(R.id.edtBinNo))

        click(R.id.btnEditBin)
        edit()!!.setText("BSSC-H6")
        newBin { press(AlertDialog.BUTTON_POSITIVE) }
        // Confirming the edit leads to a server bin under the new code, BSSC-H6.
        assertEquals("BSSC-H6", hqBin("Bs Sarit", "BSSC-H6").binCode)
    }

    @Test
    fun barcodesAreCheckedBeforeTheyCount() {
        enter("6106000000042")
        // Checks run in order: store and bin first, then the master file, then the code itself.
        assertEquals("Select store and bin first", toast())
        pick("Max Village")
        enter("6106000000042")
        assertEquals("Please load master file first", toast())
        master("6106000000042")

        type("12345678")
        // After the delay eight typed digits are still in the field; only entering them gives the
        // length error and clears it.
        assertEquals("12345678", text(R.id.edtBarcode))
        enter("12345678")
        assertEquals("Barcode must be 9–13 digits" to "", toast() to text(R.id.edtBarcode))
        // Nine digits pass the length check and fail only the master lookup.
        type("123456789")
        assertEquals("❌ Barcode not found in master file", toast())
        assertEquals("❌ ITEM NOT IN MASTER FILE\nBarcode: 123456789", text(R.id.tvScanError))
        scan("6106000000042")
        // A valid scan hides the error text again.
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvScanError).visibility)

        click(R.id.btnToggleScanOptions)
        click(R.id.btnAddManualBarcode)
        edit()!!.setText("MAN-H6")
        // A manual code missing from the master file draws a warning but is still sent to the
        // server once confirmed.
        awaitToast("Saved to server") { press(AlertDialog.BUTTON_POSITIVE) }
        assertTrue(ShadowToast.showedToast("⚠️ Warning: Barcode not in master file. Add anyway?"))
        assertTrue(hq.scans.any { it.barcode == "MAN-H6" })

        newBin { click(R.id.btnCloseBin) }
        click(R.id.btnBinLast)
        // Last moves back from MXVM-002 to the closed MXVM-001.
        assertEquals("MXVM-001", text(R.id.edtBinNo))
        scan("6106000000042")
        assertTrue(ShadowToast.showedToast("⚠️ Adding to a closed bin"))
        // A scan into a closed bin is accepted with a warning, making three: two scans of 042 and
        // the manual code.
        assertTrue(text(R.id.tvTotalCount).startsWith("Total Items Scanned: 3 |"))
    }

    @Test
    fun listSearchEditDeleteClearExportAndExit() {
        pick("Anta Sarit")
        master("6106000000059", "6106000000066")
        scan("6106000000059"); scan("6106000000066")
        val list = a.findViewById<ExpandableListView>(R.id.listView)
        a.findViewById<EditText>(R.id.edtSearch).setText("066")
        // The search keeps only matching codes, leaving one child under group 0.
        assertEquals(1, list.expandableListAdapter.getChildrenCount(0))
        a.findViewById<EditText>(R.id.edtSearch).setText("none")
        assertEquals(0, list.expandableListAdapter.groupCount)
        a.findViewById<EditText>(R.id.edtSearch).setText("")

        list.expandGroup(0)
        // With group 0 expanded, flat position 1 is its first child; the positive button of the
        // dialog this opens leads to a quantity editor.
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 0); idle()
        press(AlertDialog.BUTTON_POSITIVE)
        edit()!!.setText("5"); press(AlertDialog.BUTTON_POSITIVE)
        // Setting the first item to 5 plus the other item's 1 gives a total of 6.
        assertEquals("Total Items Scanned: 6", text(R.id.tvTotalCount))
        list.expandGroup(0)
        list.onItemLongClickListener.onItemLongClick(list, null, 2, 0); idle()
        press(AlertDialog.BUTTON_NEGATIVE)
        // The negative button removes the second item, taking away its quantity of 1.
        assertEquals("Total Items Scanned: 5", text(R.id.tvTotalCount))

        // Robolectric's own file streams need --add-opens java.base/java.io; hand it plain streams.
        val csv = (1..2).map { ByteArrayOutputStream().also { o ->
            shadowOf(a.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/$it"), o) } }
        click(R.id.btnToggleScanOptions)
        click(R.id.btnExport)
        // Choosing negative writes to Downloads; the first registered stream gets the CSV, which
        // holds only the remaining row.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Exported to Downloads", toast())
        assertEquals("Store,Barcode,Bin,Quantity\nAnta Sarit,6106000000059,ASSC-001,5\n", csv[0].toString())
        click(R.id.btnExport)
        // Choosing positive starts an activity for the text/csv type instead of writing a file.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("text/csv", shadowOf(a).nextStartedActivity.type)

        click(R.id.btnClearBin)
        // The confirmation names the total quantity, 5, and the bin.
        assertEquals("Delete all 5 items in ASSC-001?", dlg().findViewById<TextView>(android.R.id.message)!!.text)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(0, list.expandableListAdapter.groupCount)

        click(R.id.btnToggleControls)
        assertEquals(View.GONE, a.findViewById<View>(R.id.controlsLayout).visibility)
        // Back asks for confirmation: negative keeps the activity open, positive finishes it.
        a.onBackPressed(); idle()
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(!a.isFinishing)
        a.onBackPressed(); idle()
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
    }

    @Test
    fun workerReplaysEachActionItsOwnWayAndKeepsWhatFails() {
        // Creates a bin at the server through the API to obtain a real id for the queued scans and
        // close.
        val binId = ApiClient.api.createBin(CreateBinRequest("H6-W", "Bs Sarit", "BSSC-W1", "d", "m", "u")).execute().body()!!.bin_id!!
        runBlocking {
            // This row, the id-less scan and the close of 99999 are the three left in the queue
            // after the replay.
            dao.insert(OfflineSyncEntity(actionType = "CREATE_BIN", binId = 0, binCode = "BSSC-W2", stocktakeCode = "H6-W", storeName = "Bs Sarit"))
            dao.insert(OfflineSyncEntity(actionType = "SAVE_SCAN", binId = 0, binCode = "BSSC-NONE", barcode = "6106000000073"))
            dao.insert(OfflineSyncEntity(actionType = "CLOSE_BIN", binId = 99999, binCode = "BSSC-GONE"))
            queueBinAfterFailure(app, CreateBinRequest("H6-W", "Bs Sarit", "BSSC-W3", "d", "m", "u"), "BSSC-W3")
            // The two scans reach the server for binId in queue order, with quantities 2 then 1.
            queueScanAfterResponse(app, QueuedScan(binId, "6106000000080", 2, "d", "u", "H6-UUID-1"))
            queueScanAfterFailure(app, QueuedScan(binId, "6106000000097", 1, "d", "u", "H6-UUID-2"))
            dao.insert(OfflineSyncEntity(actionType = "CLOSE_BIN", binId = binId, binCode = "BSSC-W1"))
            // a scan queued ahead of its bin's CREATE_BIN gets the bin's id and goes in a later run
            dao.insert(OfflineSyncEntity(actionType = "SAVE_SCAN", binId = 0, binCode = "BSSC-W4", barcode = "6106000000103", createdAt = 1))
            queueBinAfterFailure(app, CreateBinRequest("H6-W", "Bs Sarit", "BSSC-W4", "d", "m", "u"), "BSSC-W4")
            OfflineSyncScheduler.schedule(app)
        }
        TestHost.waitFor("replay") { rows().size == 3 && workIdle() }
        assertEquals(hqBin("Bs Sarit", "BSSC-W4").binId, hq.scans.single { it.barcode == "6106000000103" }.binId)
        assertEquals(setOf("BSSC-W2", "BSSC-NONE", "BSSC-GONE"), rows().map { it.binCode }.toSet())
        // The username in the CreateBinRequest reaches the server bin.
        assertEquals("u", hqBin("Bs Sarit", "BSSC-W3").username)
        assertEquals(listOf(2, 1), hq.scans.filter { it.binId == binId }.map { it.quantity })
        assertTrue(hqBin("Bs Sarit", "BSSC-W1").closed)
    }
}
