/*
 * Robolectric tests of the inventory screen. Scanning needs a store number, an imported price CSV
 * supplies the offer shown for each scan, and each scan is appended to a text file in Downloads.
 * Submit and export write or open files through the FileProvider. The helpers type into fields and
 * advance the main looper so the screen handles each barcode, and PickerKit supplies the file pick
 * and the reads of toasts, messages and dialogs.
 */
package com.example.dmg

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.example.dmg.PickerKit.csvUri
import com.example.dmg.PickerKit.dialog
import com.example.dmg.PickerKit.message
import com.example.dmg.PickerKit.pick
import com.example.dmg.PickerKit.toast
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InventoryActivityTest {
    private lateinit var a: InventoryActivity
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    private fun click(id: Int) = a.findViewById<View>(id).performClick()
    private fun text(id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    /**
     * Setting the text alone shows no result; the screen acts on the barcode only after the main
     * looper clock moves on, here by 850 ms.
     */
    private fun scan(code: String) { text(R.id.edtBarcode, code); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(850)) }
    /**
     * Reads the list adapter's items in order, so assertions compare the exact rows shown.
     */
    private val rows get() = a.findViewById<ListView>(R.id.listView).adapter.let { ad -> (0 until ad.count).map { ad.getItem(it) } }
    private fun dialogText(id: Int) = dialog().findViewById<TextView>(id)!!.text.toString()

    @Before
    fun setUp() {
        // FileProvider keeps its path mappings in a static cache; swapping in an empty map makes
        // it rebuild them for this test's storage directory instead of reusing those of an earlier
        // test.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<Any, Any>())
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        a = Robolectric.buildActivity(InventoryActivity::class.java).setup().get()
    }

    @Test
    fun scansAreSavedShowOffersAndSubmitOpensTheFile() {
        // Scanning before a store number is entered is refused with a toast.
        scan("6001234500017")
        assertEquals("Please enter Store No", toast())
        click(R.id.btnImport)
        pick(a, csvUri("barcode,description,was,now\n6001234500017,Shirt,19.99,14.99\n"))
        assertEquals(true, message().endsWith("1 items loaded."))
        text(R.id.edtStoreNo, "12"); text(R.id.edtBinNo, "B1")
        scan("6001234500017")
        assertEquals("Description: Shirt\nWas Price: 19.99\nNow Price: 14.99", message())
        // btnAdd adds the typed code; scan("") then only clears the field and advances the looper.
        text(R.id.edtBarcode, "6001234500055"); click(R.id.btnAdd); scan("")
        val lines = listOf("Store: 12 | Bin: B1 | Barcode: 6001234500017", "Store: 12 | Bin: B1 | Barcode: 6001234500055")
        assertEquals(lines, rows)
        // The scan log is a single file named from the store number, with one line per row in the
        // same format as the list.
        val file = downloads.listFiles()!!.single { it.name.startsWith("inventory_12_") }
        assertEquals(lines.joinToString("\n", postfix = "\n"), file.readText())

        click(R.id.btnSubmit)
        assertEquals("Store: 12\nBin: B1\nTotal Barcodes: 2", dialogText(R.id.txtSummary))
        dialog().findViewById<View>(R.id.btnConfirm)!!.performClick()
        assertEquals(true, dialogText(R.id.txtMessage).endsWith(file.name))
        dialog().findViewById<View>(R.id.btnOpen)!!.performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "text/plain", open.action to open.type)
        assertEquals("content://com.example.dmg.fileprovider/downloads/${file.name}", open.data.toString())
    }

    @Test
    fun emptyRefusalsStoreLockAndCsvExport() {
        click(R.id.btnSubmit)
        assertEquals("No barcodes scanned", toast())
        click(R.id.btnExport)
        assertEquals("No data to export!", toast())
        assertEquals(false, a.findViewById<View>(R.id.btnOpenFile).isEnabled)
        text(R.id.edtStoreNo, "7"); scan("50123")
        // The store field change after the first scan is ignored, so both rows keep store 7, while
        // the bin change applies; the first row, scanned with no bin, exports as N/A.
        text(R.id.edtStoreNo, "8"); text(R.id.edtBinNo, "C2"); scan("50124")   // the store stays locked
        click(R.id.btnExport)
        val csv = downloads.listFiles()!!.single { it.name.startsWith("inventory_export_7_") }
        assertEquals("Store No,Bin No,Barcode\n7,N/A,50123\n7,C2,50124\n", csv.readText())
    }
}
