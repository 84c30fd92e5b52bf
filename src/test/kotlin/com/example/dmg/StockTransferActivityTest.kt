/*
 * Robolectric tests of StockTransferActivity, driven only through its views. A master CSV is
 * picked by answering the activity's pending activity-for-result. Barcodes are typed into the
 * barcode field and the main looper is advanced past the auto-add wait. Results are read from the
 * total label, dialogs, toasts and the transfer_data.json file in the app's files dir. Each test
 * opens the screen with open(), which also repoints the lateinit a, so every view getter reads the
 * most recently opened screen.
 */
package com.example.dmg

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.example.dmg.PickerKit.csvUri
import com.example.dmg.PickerKit.dialog
import com.example.dmg.PickerKit.filesDir
import com.example.dmg.PickerKit.message
import com.example.dmg.PickerKit.pick
import com.example.dmg.PickerKit.toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** Shared by the transfer, offers and inventory tests. */
object PickerKit {
    /**
     * Writes the text to a new temp file that is deleted when the JVM exits, and returns its file
     * URI so the activity can read it like a picked document.
     */
    fun csvUri(text: String): Uri = Uri.fromFile(File.createTempFile("pick", ".csv").apply { writeText(text); deleteOnExit() })

    /**
     * Must follow the click that launches the picker; otherwise there is no recorded request for
     * the result to answer.
     */
    fun pick(a: Activity, uri: Uri) {
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    /**
     * The cast fails if the latest dialog is not an appcompat AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    fun filesDir(): File = RuntimeEnvironment.getApplication().filesDir
}

@RunWith(RobolectricTestRunner::class)
class StockTransferActivityTest {
    private val A = "6001234500017"
    private val B = "6001234500024"
    private lateinit var a: StockTransferActivity
    /**
     * setup() creates, starts and resumes a new activity, and also() stores it in a so later
     * helpers act on it.
     */
    private fun open() = Robolectric.buildActivity(StockTransferActivity::class.java).setup().get().also { a = it }
    private fun click(id: Int) = a.findViewById<View>(id).performClick()
    private fun long(id: Int) = a.findViewById<View>(id).performLongClick()
    private val box get() = a.findViewById<EditText>(R.id.edtBoxNo)
    private val code get() = a.findViewById<EditText>(R.id.edtBarcode)
    private val store get() = a.findViewById<Spinner>(R.id.spinnerStore)
    private val total get() = a.findViewById<TextView>(R.id.tvTotalScanned).text.toString()
    /**
     * The blank line between A and B must not stop the load: after the restart the test scans B
     * and expects it to count.
     */
    private fun loadMaster() = csvUri("Barcode,Name\n$A,x\n\n$B,y\n").also { click(R.id.btnLoadMaster); pick(a, it) }
    /**
     * The tests rely on 350 ms being past the activity's auto-add wait. Setting an empty text
     * still advances the clock, so any auto-add already queued gets its chance to run.
     */
    private fun type(text: String) { code.setText(text); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350)) }
    /**
     * Reads the saved list straight from the file and flattens each entry to
     * store/box/barcode=quantity for comparison.
     */
    private fun saved() = JSONArray(File(a.filesDir, "transfer_data.json").readText()).let { j ->
        (0 until j.length()).map { j.getJSONObject(it).run { "${getString("store")}/${getString("boxNo")}/${getString("barcode")}=${getInt("quantity")}" } }
    }

    @Test
    fun scansAreKeptRestoredSummarisedExportedAndCleared() {
        // Position 0 is refused as no store (see the third test), so a real store is chosen first.
        open(); store.setSelection(1)
        val master = loadMaster()                       // read access to the picked file is kept for the restart
        assertEquals(true, a.contentResolver.persistedUriPermissions.any { it.uri == master && it.isReadPermission })
        type(A)                                        // auto-added after the debounce
        // Auto-add empties the field, and one scan of A makes the total 1.
        assertEquals("" to "Total Scanned: 1", code.text.toString() to total)
        code.setText(A); click(R.id.btnAdd); type("")   // Add, then the pending auto-add must not count it again
        click(R.id.btnIncrementBox); type(B)
        // The total is 3: two of A in box 1 plus one of B in box 2 after the increment.
        assertEquals("Total Scanned: 3", total)

        a = open()                                      // restart: list, store, box and master come back
        assertEquals(listOf("Max Sarit", "2", "Total Scanned: 3"), listOf(store.selectedItem, box.text.toString(), total))
        type(B)
        click(R.id.btnViewSummary)
        // B was scanned again after the restart, so box 2 holds 2. Box lines come first, then a
        // blank line and the grand total 4.
        assertEquals("Box 1: 2\nBox 2: 2\n\nTotal Items: 4", message())

        val out = ByteArrayOutputStream()
        // the activity's first insert answers .../1
        shadowOf(a.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), out)
        click(R.id.btnExport)
        assertEquals(true, toast()!!.startsWith("Exported to Downloads as StockTransfer_"))
        // After the header there is one row per store, box and barcode, carrying that entry's
        // summed quantity.
        assertEquals("Store,Box No,Barcode,Quantity\nMax Sarit,1,$A,2\nMax Sarit,2,$B,2\n", out.toString())

        click(R.id.btnClearList)
        assertEquals(listOf("List cleared", "Total Scanned: 0"), listOf(toast(), total))
        // Clearing must empty the saved file too, not just the screen.
        assertEquals(emptyList<String>(), saved())
    }

    @Test
    fun boxNumberControls() {
        // Seeds boxes 10 and 3 under a store before opening, so Last has saved boxes to choose
        // from.
        File(filesDir(), "transfer_data.json").writeText(
            """[{"store":"Bs Hub","boxNo":"10","barcode":"$A","quantity":1},{"store":"Bs Hub","boxNo":"3","barcode":"$A","quantity":1}]""")
        open()
        // Each action is paired with the box text it must leave. A click moves by 1 and a long
        // press by 10. The box never goes below 1, so 7 less 10 gives 1, and typing 0 or clearing
        // the field puts 1 back. Last gives 10, the larger saved box, not the last entry's 3.
        val steps = listOf<Pair<() -> Any, String>>(
            { click(R.id.btnIncrementBox) } to "2", { long(R.id.btnIncrementBox) } to "12",
            { long(R.id.btnDecrementBox) } to "2", { click(R.id.btnDecrementBox) } to "1",
            { click(R.id.btnDecrementBox) } to "1", { box.setText("7"); long(R.id.btnDecrementBox) } to "1",
            { box.setText("0") } to "1", { box.setText("") } to "1", { click(R.id.btnBoxLast) } to "10",
            { long(R.id.edtBoxNo) } to "1", { box.setText("9"); click(R.id.btnBoxReset) } to "1",
        )
        for ((step, want) in steps) { step(); assertEquals(want, box.text.toString()) }
        click(R.id.btnBoxJump)
        // The jump dialog accepts 33, higher than any saved box. The later idle() lets the work
        // posted by the button run.
        dialog().apply { findViewById<EditText>(R.id.etJumpBox)!!.setText("33"); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("33", box.text.toString())
    }

    @Test
    fun scansAreRefusedOrCountedPerStoreAndBoxInTheTransferFile() {
        // Starts with 4 of A saved in box 1 of the first real store, so a new scan there adds onto
        // that entry.
        File(filesDir(), "transfer_data.json").writeText(
            """[{"store":"Max Sarit","boxNo":"1","barcode":"$A","quantity":4}]""")
        open()
        code.setText(A); click(R.id.btnAdd)
        // With neither a master nor a store, the master message wins, so that check comes first.
        assertEquals("Please load a Master CSV first", toast())
        loadMaster(); type(A)
        assertEquals("Please select a store", toast())
        store.setSelection(1)
        code.setText("12345678"); click(R.id.btnAdd)
        // Eight digits fail the length check before any lookup, even though the code is not in the
        // master either.
        assertEquals("Barcode must be 9\u201313 digits", toast())
        code.setText("6009999999999"); click(R.id.btnAdd)
        // Add leaves an unknown code in the field for correction.
        assertEquals("Barcode not found in master file" to "6009999999999", toast() to code.text.toString())
        type("6009999999999")                          // auto-add clears an unknown code
        assertEquals("", code.text.toString())
        // A in box 1 of the first store raises the saved 4 to 5. A change of store and then a
        // change of box each start a new entry.
        type(A); store.setSelection(2); type(A); click(R.id.btnIncrementBox); type(A)
        assertEquals(listOf("Max Sarit/1/$A=5", "Bs Sarit/1/$A=1", "Bs Sarit/2/$A=1"), saved())
        // 7 = 5 + 1 + 1, so the total includes the quantity loaded from the file.
        assertEquals("Total Scanned: 7", total)
    }
}
