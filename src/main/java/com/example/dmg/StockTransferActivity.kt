/*
 * Records stock scanned for a transfer: each barcode, typed or scanned, is checked against codes
 * read from the first column of a CSV the user picks, then counted per store, box and barcode. An
 * accepted scan updates transferList, rewrites it as JSON in internal storage, rebuilds the
 * box-grouped expandable list and refreshes the total. Store, box and master file URI go to shared
 * preferences, and restoreSession uses them to reselect the store and box and reload the master
 * list after a restart. onCreate loads saved transfers before restoring the session and building
 * the list. Export writes every row as CSV into Downloads through MediaStore.
 */
package com.example.dmg

import android.content.ContentValues
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.SimpleExpandableListAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class StockTransferActivity : AppCompatActivity() {

    // Sounds
    private var successPlayer: MediaPlayer? = null
    /**
     * Both players are created in onCreate and released in onDestroy; the play helpers use safe
     * calls, so a null player just means no sound.
     */
    private var errorPlayer: MediaPlayer? = null

    // UI
    private lateinit var spinnerStore: Spinner
    private lateinit var edtBarcode: EditText
    private lateinit var edtBoxNo: EditText
    private lateinit var expandableListView: ExpandableListView
    private lateinit var tvTotalScanned: TextView
    /**
     * Request code passed with the file chooser; onActivityResult only reacts to results carrying
     * it.
     */
    private val PICK_MASTER_FILE = 101

    /**
     * Holds the first-column values of the master CSV. An empty list means no master is loaded,
     * and both add paths refuse to add in that case. Lookups use contains, which is a linear scan.
     */
    private val masterBarcodes = mutableListOf<String>()
    /**
     * One row per store, box and barcode combination; quantity is mutable so a repeat scan of the
     * same combination increments it in place. boxNo keeps the box text as typed.
     */
    data class TransferItem(
        val store: String,
        val boxNo: String,
        val barcode: String,
        var quantity: Int
    )

    private val transferList = mutableListOf<TransferItem>()
    /**
     * Internal-storage file used by both saveTransfers and loadSavedTransfers; exportToCSV
     * declares its own local fileName that hides this one.
     */
    private val fileName = "transfer_data.json"

    // Adapter
    private val groupData = mutableListOf<Map<String, String>>()
    /**
     * Parallel to groupData: the entry at index i holds the child rows of group i.
     */
    private val childData = mutableListOf<List<Map<String, String>>>()


    /**
     * A new adapter is built on every refreshExpandableList call.
     */
    private lateinit var adapter: SimpleExpandableListAdapter

    // Session Persistence
    private val PREFS_NAME = "StockTransferPrefs"
    private val KEY_MASTER_URI = "StockTransferMasterURI"
    private val KEY_LAST_STORE = "StockTransferLastStore"
    private val KEY_LAST_BOX = "StockTransferLastBox"

    // Debounce minimal
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keeps the pending auto-add so the next text change can cancel it before it runs.
     */
    private var barcodeRunnable: Runnable? = null
    private val DEBOUNCE_MS = 300L



    // onCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_transfer)

        // Sounds
        successPlayer = MediaPlayer.create(this, R.raw.success)
        errorPlayer = MediaPlayer.create(this, R.raw.error)

        // UI
        spinnerStore = findViewById(R.id.spinnerStore)
        edtBarcode = findViewById(R.id.edtBarcode)
        // The filter keeps inserted text only if it is all digits, so a paste such as "12a3" is
        // dropped whole. Deletions pass unchanged, because the empty source is replaced by an
        // empty string.
        edtBarcode.filters = arrayOf(InputFilter { source, _, _, _, _, _ ->
            if (source.matches(Regex("[0-9]+"))) {
                source
            } else {
                ""
            }
        })
        edtBoxNo = findViewById(R.id.edtBoxNo)
        expandableListView = findViewById(R.id.expandableListView)
        tvTotalScanned = findViewById(R.id.tvTotalScanned)

        // setupStoreList must run before restoreSession, which casts the spinner adapter. The box
        // watcher is installed here, so restoring the box text later also runs its checks.
        setupBoxNumberInput()
        setupStoreList()
        setupMasterFileButton()
        setupAddAndClearButtons()
        setupExportButton()
        setupBoxButtons()
        setupViewSummaryButton()
        setupQuickBoxButtons()


        // Saved rows are loaded first so the refresh below shows them.
        loadSavedTransfers()
        restoreSession()
        refreshExpandableList()

        // Auto-add debounce when user types/scans barcode (min 3 chars)
        edtBarcode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val txt = s.toString().trim()
                // Only 3 to 13 digit text schedules an auto-add. Shorter or longer input waits for
                // Enter or the Add button.
                // Each change cancels the pending add, so a scanner typing 13 digits within 300 ms
                // triggers one attempt with the final text.
                barcodeRunnable?.let { handler.removeCallbacks(it) }
                if (txt.length < 3 || !txt.matches(Regex("\\d{1,13}"))) return
                // The runnable captures txt at scheduling time rather than reading the field when
                // it fires. Clearing the field after an add triggers this watcher again and
                // cancels anything still pending.
                barcodeRunnable = Runnable {
                    if (txt.isNotEmpty()) attemptAutoAdd(txt)
                }
                handler.postDelayed(barcodeRunnable!!, DEBOUNCE_MS)
            }
        })

        // IME Enter/Done -> auto-add
        edtBarcode.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.action == KeyEvent.ACTION_DOWN)
            ) {
                // Any key-down event counts too, such as an Enter sent by a hardware scanner. The
                // listener returns true to consume the action.
                attemptAutoAdd(edtBarcode.text.toString().trim())
                true
            } else false
        }

        // Initial live totals refresh
        updateTotalScanned()
    }

    // Box input behavior
    private fun setupBoxNumberInput() {
        edtBoxNo.filters = arrayOf(InputFilter { source, _, _, _, _, _ ->
            if (source.matches(Regex("[0-9]+"))) source else ""
        })

        edtBoxNo.addTextChangedListener(object : TextWatcher {
            // Guards against re-entry, because setText inside afterTextChanged fires this watcher
            // again.
            private var isUpdating = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isUpdating) return
                isUpdating = true
                val raw = s.toString().trim()
                // Input is digits only, so toIntOrNull fails only when the value overflows Int,
                // for example "99999999999", which falls back to the last saved box. An emptied
                // field is refilled with "1" at once. Leading zeros are kept: "007" and "7" are
                // stored as different boxes, because rows compare boxNo as text.
                when {
                    raw.isEmpty() -> {
                        edtBoxNo.setText("1")
                        edtBoxNo.setSelection(1)
                    }
                    raw.toIntOrNull().let { it == null || it < 0 } -> {
                        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        // Every valid change reaches saveSession in the else branch, so this is
                        // the last valid box entered.
                        val lastBox = prefs.getString(KEY_LAST_BOX, "1")
                        edtBoxNo.setText(lastBox)
                        edtBoxNo.setSelection(edtBoxNo.text.length)
                    }
                    raw.toInt() == 0 -> {
                        edtBoxNo.setText("1")
                        edtBoxNo.setSelection(1)
                        Toast.makeText(this@StockTransferActivity, "Minimum box number is 1", Toast.LENGTH_SHORT).show()
                    }
                    else -> saveSession()
                }
                isUpdating = false
            }
        })

        // On focus loss, empty or zero text is normalised to "1" and the session is saved even if
        // the watcher did not save it.
        edtBoxNo.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val txt = edtBoxNo.text.toString().trim()
                if (txt.isEmpty() || txt.toIntOrNull() == 0) edtBoxNo.setText("1")
                saveSession()
            }
        }

        edtBoxNo.setOnLongClickListener {
            edtBoxNo.setText("1")
            edtBoxNo.setSelection(1)
            saveSession()
            Toast.makeText(this, "Box number reset to 1", Toast.LENGTH_SHORT).show()
            true
        }
    }

    // Store spinner
    private fun setupStoreList() {
        // The first entry is a placeholder that addOrIncrementBarcode rejects by exact text.
        // restoreSession finds the saved store by this text, so renaming an entry stops an old
        // saved store from being reselected.
        val stores = listOf(
            "Select Store","Max Sarit","Bs Sarit","Anta Sarit",
            "Max Vm","Bs Vm","Anta Vm","Max Hub","Bs Hub","Warehouse"
        )
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, stores)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerStore.adapter = adapter
    }

    // Load Master CSV
    private fun setupMasterFileButton() {
        findViewById<Button>(R.id.btnLoadMaster).setOnClickListener {
            // ACTION_OPEN_DOCUMENT is used because its result can take the persistable read
            // permission claimed in onActivityResult.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply { type = "text/*"; addCategory(Intent.CATEGORY_OPENABLE) }
            startActivityForResult(Intent.createChooser(intent, "Select Master CSV"), PICK_MASTER_FILE)
        }
    }

    // Add & Clear buttons
    private fun setupAddAndClearButtons() {
        findViewById<Button>(R.id.btnAdd).setOnClickListener {
            val barcode = edtBarcode.text.toString().trim()
            // An empty field is ignored without sound or message.
            if (barcode.isEmpty()) return@setOnClickListener
            manualAddFlow(barcode)
        }

        findViewById<Button>(R.id.btnClearList).setOnClickListener {
            // Only the rows are cleared; the store and box selection stay as they are.
            transferList.clear()
            // Writing the empty list replaces the saved file, so a restart does not bring the rows
            // back.
            saveTransfers()
            refreshExpandableList()
            updateTotalScanned()
            Toast.makeText(this, "List cleared", Toast.LENGTH_SHORT).show()
        }
    }

    // Export
    private fun setupExportButton() {
        findViewById<Button>(R.id.btnExport).setOnClickListener {
            exportToCSV()
        }
    }

    // Add / - / long press buttons
    private fun setupBoxButtons() {
        val btnIncrement = findViewById<Button>(R.id.btnIncrementBox)
        val btnDecrement = findViewById<Button>(R.id.btnDecrementBox)

        btnIncrement.setOnClickListener {
            // Non-numeric text counts as 1, so the increment then gives 2. The setText call also
            // runs the box watcher, which saves valid values itself.
            val num = edtBoxNo.text.toString().toIntOrNull() ?: 1
            edtBoxNo.setText((num + 1).toString())
            edtBoxNo.setSelection(edtBoxNo.text.length)
            saveSession()
        }

        btnDecrement.setOnClickListener {
            val num = edtBoxNo.text.toString().toIntOrNull() ?: 1
            if (num > 1) {
                edtBoxNo.setText((num - 1).toString())
                edtBoxNo.setSelection(edtBoxNo.text.length)
                saveSession()
            } else Toast.makeText(this, "Minimum box number is 1", Toast.LENGTH_SHORT).show()
        }

        btnIncrement.setOnLongClickListener {
            val num = edtBoxNo.text.toString().toIntOrNull() ?: 1
            edtBoxNo.setText((num + 10).toString())
            edtBoxNo.setSelection(edtBoxNo.text.length)
            saveSession()
            Toast.makeText(this, "+10 added", Toast.LENGTH_SHORT).show()
            true
        }

        // For example, 15 becomes 5, 7 is reset to 1, and 1 only shows the minimum message.
        btnDecrement.setOnLongClickListener {
            val num = edtBoxNo.text.toString().toIntOrNull() ?: 1
            when {
                num > 10 -> { edtBoxNo.setText((num - 10).toString()); edtBoxNo.setSelection(edtBoxNo.text.length); saveSession(); Toast.makeText(this, "-10 applied", Toast.LENGTH_SHORT).show() }
                num > 1 -> { edtBoxNo.setText("1"); edtBoxNo.setSelection(1); saveSession(); Toast.makeText(this, "Reset to 1", Toast.LENGTH_SHORT).show() }
                else -> Toast.makeText(this, "Minimum box number is 1", Toast.LENGTH_SHORT).show()
            }
            true
        }
    }
    // View Summary button
    private fun setupViewSummaryButton() {
        findViewById<Button>(R.id.btnViewSummary).setOnClickListener {
            showSummaryDialog()
        }
    }
    // Summary dialog
    private fun showSummaryDialog() {
        // groupBy keeps first-appearance order. Rows box 1 qty 2, box 2 qty 3 and box 1 qty 1 give
        // "Box 1: 3", "Box 2: 3" and "Total Items: 6".
        val totalItems = transferList.sumOf { it.quantity }
        val boxSummary = transferList.groupBy { it.boxNo }
            .mapValues { it.value.sumOf { item -> item.quantity } }

        val summary = buildString {
            boxSummary.forEach { (box, count) ->
                append("Box $box: $count\n")
            }
            append("\nTotal Items: $totalItems")
        }

        AlertDialog.Builder(this)
            .setTitle("Transfer Summary")
            .setMessage(summary)
            .setPositiveButton("OK", null)
            .show()
    }

    private fun showBoxJumpDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_box_jump, null)
        val etJumpBox = dialogView.findViewById<EditText>(R.id.etJumpBox)

        // Pre-fill with current box
        etJumpBox.setText(edtBoxNo.text.toString())
        // All text is selected so typing replaces the current box number.
        etJumpBox.selectAll()

        AlertDialog.Builder(this)
            .setTitle("Jump to Box Number")
            .setView(dialogView)
            .setPositiveButton("Jump") { _, _ ->
                val newBox = etJumpBox.text.toString().trim()
                // Empty input closes the dialog silently; non-numeric values or values below 1
                // show a message and leave the box unchanged.
                if (newBox.isNotEmpty()) {
                    val boxNumber = newBox.toIntOrNull()
                    if (boxNumber != null && boxNumber >= 1) {
                        edtBoxNo.setText(boxNumber.toString())
                        edtBoxNo.setSelection(edtBoxNo.text.length)
                        saveSession()
                        Toast.makeText(this, "Jumped to Box $boxNumber", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Please enter a valid box number", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()

        // Focus and an implicit keyboard request let the user type straight away.
        etJumpBox.requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(etJumpBox, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun setupQuickBoxButtons() {
        findViewById<Button>(R.id.btnBoxReset).setOnClickListener {
            edtBoxNo.setText("1")
            edtBoxNo.setSelection(1)
            saveSession()
            Toast.makeText(this, "Box number reset to 1", Toast.LENGTH_SHORT).show()
        }

        findViewById<Button>(R.id.btnBoxJump).setOnClickListener {
            showBoxJumpDialog()
        }

        findViewById<Button>(R.id.btnBoxLast).setOnClickListener {
            // Takes the highest numeric box, not the highest by text: boxes "3", "12" and "5" give
            // 12. Non-numeric boxes count as 0 and an empty list gives 1.
            val lastBox = transferList.map { it.boxNo.toIntOrNull() ?: 0 }.maxOrNull() ?: 1
            edtBoxNo.setText(lastBox.toString())
            edtBoxNo.setSelection(edtBoxNo.text.length)
            saveSession()
            Toast.makeText(this, "Jumped to Box $lastBox", Toast.LENGTH_SHORT).show()
        }
    }


    // Handle master CSV
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or another request code is ignored.
        if (requestCode == PICK_MASTER_FILE && resultCode == RESULT_OK) {
            val uri = data?.data ?: return
            // Read access is kept across restarts, as the picker allows for an opened document.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            readMasterCSV(uri)
            // The URI is saved even if reading failed, so the next restoreSession tries it again.
            saveMasterUri(uri)
        }
    }

    private fun readMasterCSV(uri: Uri) {
        try {
            val reader = BufferedReader(InputStreamReader(contentResolver.openInputStream(uri)))
            // The list is cleared only after the stream has opened, so a failure to open keeps the
            // previous master list. A failure mid-read leaves it partly filled.
            masterBarcodes.clear()
            reader.forEachLine { line ->
                val cell = line.trim().split(",")[0]
                if (cell.isNotEmpty() && cell.lowercase(Locale.ROOT) != "barcode") masterBarcodes.add(cell)
            }
            reader.close()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error reading master file", Toast.LENGTH_SHORT).show()
        }
    }

    // Live debounce auto-add
    private fun attemptAutoAdd(code: String) {
        // Codes of 3 to 8 digits from the debounce fail silently, so a partial scan does not beep;
        // longer invalid input beeps. Format is checked before the master list, then membership.
        // An unknown code clears the field, while a wrong length leaves it.
        if (code.isEmpty()) return
        if (!code.matches(Regex("\\d{9,13}"))) {
            if (code.length >= 9) {
                playErrorSound()
                Toast.makeText(this, "Barcode must be 9\u201313 digits", Toast.LENGTH_SHORT).show()
            }
            return
        }
        if (masterBarcodes.isEmpty()) {
            playErrorSound()
            Toast.makeText(this, "Please load a Master CSV first", Toast.LENGTH_SHORT).show()
            return
        }
        if (!masterBarcodes.contains(code)) {
            playErrorSound()
            Toast.makeText(this, "Barcode not found in master file", Toast.LENGTH_SHORT).show()
            edtBarcode.text.clear()
            return
        }
        addOrIncrementBarcode(code)
        edtBarcode.text.clear()
        hideKeyboard()
    }

    // Manual add flow
    private fun manualAddFlow(barcode: String) {
        // Differs from attemptAutoAdd: the master list is checked first, every bad length beeps,
        // and an unknown code stays in the field so it can be corrected.
        if (masterBarcodes.isEmpty()) {
            playErrorSound()
            Toast.makeText(this, "Please load a Master CSV first", Toast.LENGTH_SHORT).show()
            return
        }
        if (!barcode.matches(Regex("\\d{9,13}"))) {
            playErrorSound()
            Toast.makeText(this, "Barcode must be 9\u201313 digits", Toast.LENGTH_SHORT).show()
            return
        }
        if (!masterBarcodes.contains(barcode)) {
            playErrorSound()
            Toast.makeText(this, "Barcode not found in master file", Toast.LENGTH_SHORT).show()
            return
        }
        addOrIncrementBarcode(barcode)
        edtBarcode.text.clear()
        hideKeyboard()
    }

    // Add item to list
    private fun addOrIncrementBarcode(barcode: String) {

        // The store is checked only after the code passed validation. Both callers clear the
        // barcode field after this returns, even when it returned here.
        val store = spinnerStore.selectedItem.toString()

        if (store == "Select Store") {
            playErrorSound()
            Toast.makeText(this, "Please select a store", Toast.LENGTH_SHORT).show()
            return
        }
        // The box watcher keeps this field non-empty, with "1" as a fallback.
        val boxNo = edtBoxNo.text.toString().ifEmpty { "1" }

        // Rows match on store, box and barcode together, so the same barcode in another box or
        // store gets its own row.
        val existing = transferList.find { it.barcode == barcode && it.boxNo == boxNo && it.store == store }

        if (existing != null) {
            existing.quantity++
            playSuccessSound()
        } else {
            transferList.add(TransferItem(store, boxNo, barcode, 1))
            playSuccessSound()
        }

        // Each add rewrites the whole JSON file and rebuilds the list adapter.
        saveTransfers()
        refreshExpandableList()
        updateTotalScanned()
        // Saving here records the current store so a restart reselects it.
        saveSession()

    }

    // Persistence
    private fun saveTransfers() {
        try {
            // Each row becomes an object with store, boxNo, barcode and quantity, the same keys
            // loadSavedTransfers reads back.
            val jsonArray = JSONArray()
            transferList.forEach {
                val obj = JSONObject().apply {
                    put("store", it.store)
                    put("boxNo", it.boxNo)
                    put("barcode", it.barcode)
                    put("quantity", it.quantity)
                }
                jsonArray.put(obj)
            }
            // MODE_PRIVATE replaces the previous file content. Errors are only printed.
            openFileOutput(fileName, MODE_PRIVATE).use { fos ->
                fos.write(jsonArray.toString().toByteArray())
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun loadSavedTransfers() {
        try {
            val file = File(filesDir, fileName)
            if (file.exists()) {
                val jsonArray = JSONArray(file.readText())
                // Parsing the array happens before the clear, so an unreadable file keeps the
                // current list. A row missing a key stops the loop and leaves the rows read so
                // far.
                transferList.clear()
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    transferList.add(TransferItem(obj.getString("store"), obj.getString("boxNo"), obj.getString("barcode"), obj.getInt("quantity")))
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    // Session persistence
    private fun saveSession() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
        prefs.putString(KEY_LAST_STORE, spinnerStore.selectedItem.toString())
        prefs.putString(KEY_LAST_BOX, edtBoxNo.text.toString())
        prefs.apply()
    }

    private fun restoreSession() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Defaults match the placeholder store and box 1 for a first run.
        val lastStore = prefs.getString(KEY_LAST_STORE, "Select Store")
        val lastBox = prefs.getString(KEY_LAST_BOX, "1")
        val masterUriString = prefs.getString(KEY_MASTER_URI, null)

        // Relies on setupStoreList having set an ArrayAdapter of strings.
        val adapter = spinnerStore.adapter as ArrayAdapter<String>
        spinnerStore.setSelection(adapter.getPosition(lastStore))
        // This setText runs the box watcher, which validates the restored value and may save the
        // session again.
        edtBoxNo.setText(lastBox)

        if (masterUriString != null) {
            try {
                val uri = Uri.parse(masterUriString)
                // Reading after a restart depends on the persistable permission taken in
                // onActivityResult; failures surface through readMasterCSV's message.
                readMasterCSV(uri)
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    private fun saveMasterUri(uri: Uri) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_MASTER_URI, uri.toString()).apply()
    }

    // Export CSV
    private fun exportToCSV() {
        // The millisecond timestamp gives each export its own file name.
        val fileName = "StockTransfer_${System.currentTimeMillis()}.csv"

        try {
            val resolver = contentResolver

            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Download")
            }

            val uri = resolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                contentValues
            ) ?: run {
                Toast.makeText(this, "Export failed (storage unavailable)", Toast.LENGTH_SHORT).show()
                return
            }

            resolver.openOutputStream(uri)?.use { stream ->

                // CSV header
                stream.write("Store,Box No,Barcode,Quantity\n".toByteArray())

                for (item in transferList) {
                    // Fields are joined with bare commas and no quoting; the store names in the
                    // spinner contain no commas.
                    val row =
                        "${item.store},${item.boxNo},${item.barcode},${item.quantity}\n"
                    stream.write(row.toByteArray())
                }

                stream.flush()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Export failed", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            Toast.makeText(this, "Exported to Downloads as $fileName", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Export failed", Toast.LENGTH_SHORT).show()
        }
    }

    // RefreshList
    private fun refreshExpandableList() {
        // The lists are rebuilt from scratch. Groups follow the order in which each box first
        // appears, and children keep list order.
        groupData.clear()
        childData.clear()

        // Grouping: Map<boxNo, List<TransferItem>>
        val grouped = transferList.groupBy { it.boxNo }

        grouped.forEach { (box, items) ->
            // Group item
            groupData.add(mapOf("BOX" to "Box $box"))

            // Child items
            val children = items.map { item ->
                mapOf("ITEM" to "${item.barcode} | ${item.store} | Qty: ${item.quantity}")
            }
            childData.add(children)
        }

        // The "BOX" and "ITEM" keys must match the keys used in the maps above.
        adapter = SimpleExpandableListAdapter(
            this,
            groupData,
            android.R.layout.simple_expandable_list_item_1,
            arrayOf("BOX"),
            intArrayOf(android.R.id.text1),
            childData,
            android.R.layout.simple_list_item_1,
            arrayOf("ITEM"),
            intArrayOf(android.R.id.text1)
        )

        expandableListView.setAdapter(adapter)
    }

    private fun updateTotalScanned() {
        // Sums quantities, not rows: two rows with quantities 3 and 1 show 4.
        val total = transferList.sumOf { it.quantity }
        tvTotalScanned.text = "Total Scanned: $total"
    }

    /**
     * Exit needs confirmation; rows and session are already saved after each change.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setTitle("Exit Stock Transfer")
            .setMessage("Are you sure you want to exit? Unsaved data will remain saved automatically.")
            .setPositiveButton("Exit") { _, _ -> super.onBackPressed() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Sound
    private fun playSuccessSound() { successPlayer?.apply { seekTo(0); start() } }
    /**
     * seekTo(0) restarts a clip that is still playing, so rapid scans each play from the start.
     */
    private fun playErrorSound() { errorPlayer?.apply { seekTo(0); start() } }

    // Cleanup
    override fun onDestroy() {
        // Players are nulled after release so the play helpers skip them.
        successPlayer?.release()
        errorPlayer?.release()
        successPlayer = null
        errorPlayer = null
        super.onDestroy()
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the barcode field's window token to close the keyboard after an add.
        imm.hideSoftInputFromWindow(edtBarcode.windowToken, 0)
    }
}
