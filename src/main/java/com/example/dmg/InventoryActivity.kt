/*
 * Runs a store inventory scan screen. Barcodes from a scanner or the Add button are tagged with
 * store and bin numbers, listed, appended to one text file in public Downloads, and matched
 * against an offer list imported from CSV. Scanner input goes through a debounced text watcher
 * into processBarcode, which also handles manual adds, so both paths format, save and look up
 * offers the same way. The state in scannedItems, offerList, storeNo and lastSavedFile is shared
 * by all handlers. Export turns the formatted list strings back into CSV fields.
 */
package com.example.dmg

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class InventoryActivity : AppCompatActivity() {

    // UI Elements
    private lateinit var edtStoreNo: EditText
    private lateinit var edtBinNo: EditText
    private lateinit var edtBarcode: EditText
    private lateinit var btnAdd: Button
    private lateinit var btnSubmit: Button
    private lateinit var btnImport: Button
    private lateinit var btnOpenFile: Button
    private lateinit var listView: ListView

    // Data
    private val scannedItems = ArrayList<String>()
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Replaced as a whole on each successful import. Lookups take the first item whose barcode
     * equals the scanned text exactly.
     */
    private val offerList = ArrayList<OfferItem>()
    /**
     * Empty until the first scan that finds a non-empty Store No field. After that it stays fixed
     * and the store field is disabled for the life of the activity.
     */
    private var storeNo = ""
    /**
     * Created on the first auto-save and then reused, so every scan in this activity instance
     * appends to the same file.
     */
    private var lastSavedFile: File? = null

    /**
     * Main-thread handler holding at most one pending barcode job, because each text change
     * cancels the previous job before it may post a new one.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var barcodeRunnable: Runnable? = null
    /**
     * Quiet period after the last text change before a scanned barcode is processed.
     */
    private val DEBOUNCE_MS = 800L

    data class OfferItem(
        val barcode: String,
        val description: String,
        val wasPrice: String,
        val nowPrice: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory)

        /**
         * The permission request runs without blocking, so onCreate continues setting up views
         * while the user answers.
         */
        checkStoragePermission()

        // Initialize views
        edtStoreNo = findViewById(R.id.edtStoreNo)
        edtBinNo = findViewById(R.id.edtBinNo)
        edtBarcode = findViewById(R.id.edtBarcode)
        btnAdd = findViewById(R.id.btnAdd)
        btnSubmit = findViewById(R.id.btnSubmit)
        btnImport = findViewById(R.id.btnImport)
        btnOpenFile = findViewById(R.id.btnOpenFile)
        listView = findViewById(R.id.listView)

        btnOpenFile.isEnabled = false // disabled until file exists

        /**
         * The adapter wraps scannedItems itself, so additions show once notifyDataSetChanged is
         * called.
         */
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, scannedItems)
        listView.adapter = adapter

        // Add button
        btnAdd.setOnClickListener { addBarcodeManually() }

        // Import CSV button
        btnImport.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "text/*"
            // Request code 200 is what onActivityResult checks to recognise the offer import
            // result.
            startActivityForResult(intent, 200)
        }

        // Debounce scanner input: process once typing pauses
        edtBarcode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val barcode = s.toString().trim()
                // Cancel any pending job first, so only the text left after the last change within
                // 800 ms gets processed.
                barcodeRunnable?.let { handler.removeCallbacks(it) }
                // Short text schedules nothing. Typing 1234 leaves no job; 12345 posts one 800 ms
                // out; a sixth character cancels it and posts 123456 instead.
                if (barcode.length < 5) return
                barcodeRunnable = Runnable { if (barcode.isNotEmpty()) processBarcode(barcode) }
                handler.postDelayed(barcodeRunnable!!, DEBOUNCE_MS)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Submit (manual trigger, just shows summary)
        btnSubmit.setOnClickListener {
            if (scannedItems.isEmpty()) {
                Toast.makeText(this, "No barcodes scanned", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showSummaryDialog()
        }

        // Open last saved file
        btnOpenFile.setOnClickListener { openFile(lastSavedFile) }

        Toast.makeText(this, "InventoryActivity loaded", Toast.LENGTH_SHORT).show()

        /**
         * Looked up locally because no other method needs this button.
         */
        val btnExport = findViewById<Button>(R.id.btnExport)
        btnExport.setOnClickListener {
            exportToCSV()
        }

    }

    /**
     * The manual path skips both the five-character minimum and the delay that the watcher
     * applies.
     */
    private fun addBarcodeManually() {
        val barcode = edtBarcode.text.toString().trim()
        if (barcode.isEmpty()) return
        processBarcode(barcode)
    }

    private fun processBarcode(barcode: String) {
        // The store number is read only once. A missing value blocks the scan with a toast and
        // leaves the barcode text in the field.
        if (storeNo.isEmpty()) {
            storeNo = edtStoreNo.text.toString().trim()
            if (storeNo.isEmpty()) {
                Toast.makeText(this, "Please enter Store No", Toast.LENGTH_SHORT).show()
                return
            }
            edtStoreNo.isEnabled = false
        }

        val binNo = edtBinNo.text.toString().trim()
        // Example: store 12, empty bin, barcode 50001 gives "Store: 12 | Bin: N/A | Barcode:
        // 50001". The bin is read again on every scan, so it can change between scans.
        val formatted = "Store: $storeNo | Bin: ${binNo.ifEmpty { "N/A" }} | Barcode: $barcode"

        scannedItems.add(formatted)
        adapter.notifyDataSetChanged()
        // Clearing fires afterTextChanged with empty text, which removes any pending job and
        // schedules nothing. A manual Add is therefore not processed a second time by a queued
        // debounced job.
        edtBarcode.text.clear()

        // Auto-save to single file
        saveToFile(formatted)

        // Show offer details if available
        val offer = offerList.find { it.barcode == barcode }
        if (offer != null) showOfferDialog(offer)
    }

    /**
     * Appends one line per call. The file name uses storeNo, which processBarcode sets before
     * calling this, and the millisecond time taken only when the file is first created.
     */
    private fun saveToFile(entry: String) {
        try {
            val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!folder.exists()) folder.mkdirs()

            if (lastSavedFile == null) {
                lastSavedFile = File(folder, "inventory_${storeNo}_${System.currentTimeMillis()}.txt")
            }

            // Append new scan to the same file
            FileOutputStream(lastSavedFile, true).use {
                it.write(("$entry\n").toByteArray())
            }

            // Enabled only after a write succeeds. On failure the catch shows a toast, and the
            // entry still stays in the list.
            btnOpenFile.isEnabled = true

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error auto-saving: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Built from in-memory state. The bin line shows the current field text, which may differ from
     * the bins recorded with earlier scans.
     */
    private fun showSummaryDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_summary, null)
        val txtSummary = dialogView.findViewById<TextView>(R.id.txtSummary)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)

        txtSummary.text = "Store: $storeNo\nBin: ${edtBinNo.text}\nTotal Barcodes: ${scannedItems.size}"

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        dialog.show()

        btnConfirm.setOnClickListener {
            // Confirm writes nothing new. It only reports the file that auto-save has been
            // appending to.
            showSuccessDialog(lastSavedFile!!)
            dialog.dismiss()
        }

        btnCancel.setOnClickListener { dialog.dismiss() }
    }

    /**
     * Both buttons dismiss the dialog. A main-thread timer also dismisses it after 3000 ms if it
     * is still showing.
     */
    private fun showSuccessDialog(file: File) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_success, null)
        val txtMessage = dialogView.findViewById<TextView>(R.id.txtMessage)
        val btnOpen = dialogView.findViewById<Button>(R.id.btnOpen)
        val btnClose = dialogView.findViewById<Button>(R.id.btnClose)

        txtMessage.text = "✅ Inventory file saved successfully!\n\nFile name:\n${file.name}"

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        dialog.show()

        btnOpen.setOnClickListener {
            openFile(file)
            dialog.dismiss()
        }

        btnClose.setOnClickListener { dialog.dismiss() }

        Handler(Looper.getMainLooper()).postDelayed({
            if (dialog.isShowing) dialog.dismiss()
        }, 3000)
    }

    /**
     * Shares the file as a FileProvider content URI with a temporary read grant, so the viewer app
     * never receives a raw path. A missing viewer app is reported by toast.
     */
    private fun openFile(file: File?) {
        if (file != null) {
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
            val openIntent = Intent(Intent.ACTION_VIEW)
            openIntent.setDataAndType(uri, "text/plain")
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                startActivity(openIntent)
            } catch (e: Exception) {
                Toast.makeText(this, "No app found to open file", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "No file available to open", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Requests write access only when it is not yet granted. Request code 1 has no result handler
     * in this class.
     */
    private fun checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        }
    }

    /**
     * trimIndent strips the common leading whitespace, so the three lines appear flush left in the
     * dialog.
     */
    private fun showOfferDialog(offer: OfferItem) {
        val message = """
            Description: ${offer.description}
            Was Price: ${offer.wasPrice}
            Now Price: ${offer.nowPrice}
        """.trimIndent()

        AlertDialog.Builder(this)
            .setTitle("Offer Details")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }
    /**
     * Handles only the import request. A cancelled picker or null data leaves offerList untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data ?: return
            try {
                val inputStream = contentResolver.openInputStream(uri)
                val reader = BufferedReader(InputStreamReader(inputStream))
                // Clearing happens after the stream opens. An open failure therefore keeps the
                // previous offers, while an error during reading leaves only the lines loaded so
                // far.
                offerList.clear()

                // Skip header
                reader.readLine()

                // Fields are split on plain commas. A line needs at least four fields; extra
                // fields are ignored and shorter lines are skipped. For example, "50001, Tea,
                // 2.00, 1.50" becomes an offer with barcode 50001 and now price 1.50.
                reader.forEachLine { raw ->
                    val parts = raw.split(",")
                    if (parts.size >= 4) {
                        offerList.add(
                            OfferItem(
                                barcode = parts[0].trim(),
                                description = parts[1].trim(),
                                wasPrice = parts[2].trim(),
                                nowPrice = parts[3].trim()
                            )
                        )
                    }
                }
                reader.close()

                // The count reports the accepted lines, not every line read.
                showImportSuccessDialog("Offer file imported successfully.\n${offerList.size} items loaded.")
            } catch (e: Exception) {
                showErrorDialog("Failed to read file: ${e.message}")
            }
        }
    }

    private fun showImportSuccessDialog(message: String) {
        val dialog = AlertDialog.Builder(this)
            .setTitle("Import Complete ✅")
            .setMessage(message)
            .setPositiveButton("OK") { d, _ -> d.dismiss() }
            .create()
        dialog.show()
    }

    private fun showErrorDialog(message: String) {
        val dialog = AlertDialog.Builder(this)
            .setTitle("Error ⚠️")
            .setMessage(message)
            .setPositiveButton("OK") { d, _ -> d.dismiss() }
            .create()
        dialog.show()
    }

    /**
     * Each call writes a new file named with storeNo and the current milliseconds, so exports do
     * not reuse the auto-save file.
     */
    private fun exportToCSV() {
        if (scannedItems.isEmpty()) {
            Toast.makeText(this, "No data to export!", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!folder.exists()) folder.mkdirs()

            val fileName = "inventory_export_${storeNo}_${System.currentTimeMillis()}.csv"
            val csvFile = File(folder, fileName)

            val writer = OutputStreamWriter(FileOutputStream(csvFile), Charsets.UTF_8).buffered()

            // Header
            writer.write("Store No,Bin No,Barcode\n")

            for (item in scannedItems) {
                // Reverses processBarcode's format. "Store: 12 | Bin: N/A | Barcode: 50001" splits
                // on | into three trimmed parts, loses its prefixes and becomes the row
                // 12,N/A,50001. Any missing part becomes an empty field.
                val parts = item.split("|").map { it.trim() }

                val store = parts.getOrNull(0)?.removePrefix("Store:")?.trim().orEmpty()
                val bin = parts.getOrNull(1)?.removePrefix("Bin:")?.trim().orEmpty()
                val barcode = parts.getOrNull(2)?.removePrefix("Barcode:")?.trim().orEmpty()

                writer.write("$store,$bin,$barcode\n")
            }

            writer.flush()
            writer.close()

            // This mirrors showSuccessDialog's layout and 3000 ms auto-dismiss, but names the CSV
            // file and opens it from the Open button.
            runOnUiThread {
                val dialogView = layoutInflater.inflate(R.layout.dialog_success, null)
                val txtMessage = dialogView.findViewById<TextView>(R.id.txtMessage)
                val btnOpen = dialogView.findViewById<Button>(R.id.btnOpen)
                val btnClose = dialogView.findViewById<Button>(R.id.btnClose)

                txtMessage.text = "✅ Export successful!\nFile: $fileName"

                val dialog = AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setCancelable(false)
                    .create()
                dialog.show()

                btnOpen.setOnClickListener {
                    openFile(csvFile)
                    dialog.dismiss()
                }

                btnClose.setOnClickListener { dialog.dismiss() }

                Handler(Looper.getMainLooper()).postDelayed({
                    if (dialog.isShowing) dialog.dismiss()
                }, 3000)
            }

        } catch (e: Exception) {
            // Errors from folder access, file creation or writing all end up here and are shown in
            // a long toast.
            e.printStackTrace()
            Toast.makeText(this, "Export failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
