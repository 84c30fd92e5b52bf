/*
 * Runs a stock take. The user picks a store, which gives a bin code; barcodes are then scanned or
 * typed into that bin, checked against a master CSV, and counted in memory. scannedItems (scan
 * order) and groupedItems (per bin) hold the same ScannedItem objects, so a quantity change made
 * through one shows in the other. Counts are shown in an expandable list and rewritten to a text
 * file in Downloads on each refresh. Bin creation, bin closing and each scan are sent to the
 * server through ApiClient. A failed call, or a bin with no server id in serverBinIds, is stored
 * as a Room row through offlineDao and handed to OfflineSyncScheduler. A scan is accepted only
 * after a store, a bin and a master file are all set.
 */
package com.example.dmg

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.SimpleExpandableListAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.example.dmg.api.ApiClient
import com.example.dmg.api.BasicResponse
import com.example.dmg.api.CloseBinRequest
import com.example.dmg.api.CreateBinRequest
import com.example.dmg.api.CreateBinResponse
import com.example.dmg.api.SaveItemRequest
import com.example.dmg.utils.SessionManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * All scan state lives in fields of this instance and is not saved in a Bundle, so it is gone once
 * the activity is destroyed, which the exit dialog warns about.
 */
class StockTakeActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first sync is scheduled; its insert calls run inside ioScope
     * coroutines, off the main thread.
     */
    lateinit var offlineDao: OfflineSyncDao


    /**
     * Holds every distinct item in the order it was first added; incrementing an existing item
     * does not move it, so lastOrNull() is the newest new item, not the newest scan.
     */
    private val scannedItems = mutableListOf<ScannedItem>()

    /**
     * A plain scope on the IO pool, used for Room inserts and offline queueing, so that work does
     * not block the UI thread.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * Mirrors the visibility of controlsLayout and is persisted under "controls_visible" so it
     * survives restarts.
     */
    private var isControlsVisible = true

    /**
     * Maps a trimmed bin code to the id the server returned for it. Only a successful createBin
     * response fills it; a missing entry or 0 sends scans and closes down the offline path.
     */
    private val serverBinIds = mutableMapOf<String, Int>()


    /**
     * Lazy because contentResolver can only be used once the activity is attached; the value goes
     * into every request and into each scan UUID.
     */
    private val deviceId by lazy {
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }



    // bin -> scans
    private val groupedItems = mutableMapOf<String, MutableList<ScannedItem>>()
    /**
     * An empty map means no master file is loaded, and addBarcode then rejects every scan.
     */
    private val masterBarcodes = mutableMapOf<String, String>() // barcode -> second column

    private lateinit var spinnerStore: Spinner
    lateinit var edtBinNo: EditText
    private lateinit var edtBarcode: EditText
    private lateinit var edtSearch: EditText

    private lateinit var btnLoadMasterFile: Button
    private lateinit var btnAddManualBarcode: Button
    private lateinit var btnExport: Button
    private lateinit var btnClearBin: Button
    private lateinit var btnCloseBin: Button
    private lateinit var btnEditBin: Button
    private lateinit var btnCancel: Button

    private lateinit var tvTotalCount: TextView
    private lateinit var expandableListView: ExpandableListView

    // Scan error display
    private lateinit var tvScanError: TextView

    private lateinit var tvCurrentBinDisplay: TextView
    private lateinit var tvCurrentBinStatus: TextView


    /**
     * Written from createBin responses and on bin switches; requests do not read it and resolve
     * the id by bin code through serverBinIds.
     */
    private var currentBinId: Int = 0


    private lateinit var btnBinReset: Button
    private lateinit var btnBinJump: Button
    private lateinit var btnBinLast: Button

    private lateinit var btnToggleControls: Button
    private lateinit var controlsLayout: LinearLayout

    private lateinit var btnToggleScanOptions: Button
    private lateinit var scanOptionsLayout: LinearLayout

    private var storeNo = ""
    /**
     * Set by addBarcode from the bin field, and passed by refreshList to saveToDownloads.
     */
    private var binNo = ""
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Scanners that type digits as key events change the field many times in a row; the scan is
     * handled only once the field has been quiet for this long.
     */
    private val DEBOUNCE_MS = 300L
    /**
     * Keeps the one pending debounce task so that each new keystroke can cancel it before it runs.
     */
    private var barcodeRunnable: Runnable? = null

    /**
     * Request code that onActivityResult matches to recognise the master file picker result.
     */
    private val PICK_CSV_FILE = 3001
    private val PREFS_NAME = "StockEasePrefs"
    private val KEY_LAST_STORE = "LastStore"
    private val KEY_MASTER_URI = "MasterCsvUri"
    /**
     * Once set, saveToDownloads keeps overwriting this same file instead of creating a new name.
     */
    private var lastSavedFile: File? = null



    // Last scanned barcode for highlighting
    private var lastScannedBarcode: String? = null

    // Track closed bins
    private val closedBins = mutableSetOf<String>()

    //media players
    private var successPlayer: MediaPlayer? = null
    /**
     * Created in onCreate and released in onDestroy; they are nullable because MediaPlayer.create
     * returns null when the player can't be built.
     */
    private var errorPlayer: MediaPlayer? = null
    private lateinit var vibrator: Vibrator

    // STORE PREFIXES MAPPING
    private val storePrefixes = mapOf(
        "Max Sarit" to "MXSC",
        "Max Village" to "MXVM",
        "" to "",
        "Bs Sarit" to "BSSC",
        "Bs Village" to "BSVM",
        "" to "",
        "Anta Sarit" to "ASSC",
        "Anta Village" to "",
        "Warehouse" to "WH"
    )

    /**
     * The placeholder at index 0 means a spinner position greater than 0 maps straight to
     * storeList[position], and position 0 means no store is selected.
     */
    private val storeList = listOf("Select Store") + storePrefixes.keys

    /**
     * Running bin number per store. It starts at 1 the first time a store is chosen and only
     * closeBinLocallyAndMoveNext increases it.
     */
    private val storeBinCounters = mutableMapOf<String, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout has to be set before any findViewById below; every lateinit view is bound
        // here before a listener can touch it.
        setContentView(R.layout.activity_stock_take)

        successPlayer = MediaPlayer.create(this, R.raw.success)
        errorPlayer = MediaPlayer.create(this, R.raw.error)
        // The Vibrator is fetched once and reused by both feedback methods.
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        // Set title & styling
        toolbar.title = "Stock Take"
        toolbar.setTitleTextColor(Color.WHITE)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        toolbar.navigationIcon?.setTint(Color.WHITE)



        // Back navigation -> exit dialog
        toolbar.setNavigationOnClickListener {
            // The toolbar up arrow goes through the same confirmation as the system back button.
            showExitDialog()
        }

        spinnerStore = findViewById(R.id.spinnerStore)
        edtBinNo = findViewById(R.id.edtBinNo)
        edtBarcode = findViewById(R.id.edtBarcode)
        edtSearch = findViewById(R.id.edtSearch)

        btnLoadMasterFile = findViewById(R.id.btnLoadMasterFile)
        btnAddManualBarcode = findViewById(R.id.btnAddManualBarcode)
        btnExport = findViewById(R.id.btnExport)
        btnClearBin = findViewById(R.id.btnClearBin)
        btnCloseBin = findViewById(R.id.btnCloseBin)
        btnEditBin = findViewById(R.id.btnEditBin)
        btnCancel = findViewById(R.id.btnCancel)
        tvTotalCount = findViewById(R.id.tvTotalCount)
        expandableListView = findViewById(R.id.listView)
        tvScanError = findViewById(R.id.tvScanError)

        tvCurrentBinDisplay = findViewById(R.id.tvCurrentBinDisplay)
        tvCurrentBinStatus = findViewById(R.id.tvCurrentBinStatus)

        edtBinNo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every change to the bin field, whether typed, generated or set by a jump,
                // refreshes the bin label and the status badge.
                updateCurrentBinDisplay()
            }
        })

        // Runs once with the empty field so that the badge starts as "NO BIN".
        updateCurrentBinDisplay()


        btnBinReset = findViewById(R.id.btnBinReset)
        btnBinJump = findViewById(R.id.btnBinJump)
        btnBinLast = findViewById(R.id.btnBinLast)


        btnToggleControls = findViewById(R.id.btnToggleControls)
        controlsLayout = findViewById(R.id.controlsLayout)

        btnToggleScanOptions = findViewById(R.id.btnToggleScanOptions)
        scanOptionsLayout = findViewById(R.id.scanOptionsLayout)

// Setup collapse/expand functionality
        setupControlsToggle()

// Restore previous state
        restoreControlsState()
        // Unlike the setup controls, this panel's open or closed state is not persisted.
        btnToggleScanOptions.setOnClickListener {
            if (scanOptionsLayout.visibility == View.VISIBLE) {
                scanOptionsLayout.visibility = View.GONE
                btnToggleScanOptions.text = "▼  MORE SCAN OPTIONS"
            } else {
                scanOptionsLayout.visibility = View.VISIBLE
                btnToggleScanOptions.text = "▲  HIDE SCAN OPTIONS"
            }
        }




        // The button is hidden at startup and this file attaches no listener to it.
        btnCancel.visibility = View.GONE

        // OFFLINE: Initialize Room + start sync
        offlineDao = DatabaseProvider.getDatabase(this).offlineSyncDao()

// start syncing saved offline data
        syncRoomQueue()

        setupQuickBinButtons()

        // Asked at startup because saveToDownloads writes straight into the public Downloads
        // directory.
        checkStoragePermission()

        // store spinner adapter
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            storeList
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerStore.adapter = adapter

        // RESTORE LAST STORE
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val lastStore = prefs.getString(KEY_LAST_STORE, "")
        // storeNo is set before the selection listener is attached. When the spinner then reports
        // the restored position, storeNo already equals previousStore, so no bin is generated and
        // the bin field stays empty until another store is picked or Reset is pressed.
        if (!lastStore.isNullOrEmpty()) {
            val index = storeList.indexOf(lastStore)
            // indexOf returns -1 for a saved store that is no longer in the list; the spinner then
            // stays on the placeholder while storeNo still holds the old name.
            if (index >= 0) spinnerStore.setSelection(index)
            storeNo = lastStore
        }


        // spinnerStore: listens for store selection
        spinnerStore.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        val previousStore = storeNo
                        // Picking the placeholder clears storeNo, and the empty value is persisted
                        // too.
                        storeNo = if (position > 0) storeList[position] else ""
                        prefs.edit().putString(KEY_LAST_STORE, storeNo).apply()

                        // A new bin is produced only on a real change of store. Example: the first
                        // switch to "Bs Sarit" seeds its counter at 1 and sets "BSSC-001".
                        // Returning later to "Max Sarit" after it has closed two bins sets
                        // "MXSC-003", because that counter is already at 3.
                        if (storeNo.isNotEmpty() && storeNo != previousStore) {
                            if (!storeBinCounters.containsKey(storeNo)) {
                                storeBinCounters[storeNo] = 1
                            }
                            edtBinNo.setText(getNextBin(storeNo))                 // set UI bin
                            createBinOnServer()                                   // create/activate bin on server
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }


        // barcode input setup
        edtBarcode.inputType = InputType.TYPE_CLASS_NUMBER
        // Matches the 9–13 digit rule that addBarcode enforces, so a scanner can't overflow the
        // field.
        edtBarcode.filters = arrayOf(InputFilter.LengthFilter(13))

            edtBarcode.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                val input = s.toString().trim()
                // Shorter or non-digit text never schedules a scan, which also covers the empty
                // field left after each clear().
                if (input.length < 3 || !input.matches(Regex("\\d{9,13}"))) return

                barcodeRunnable?.let { handler.removeCallbacks(it) }

                barcodeRunnable = Runnable {
                    if (input.isNotEmpty()) {
                        addBarcode()
                    }
                }

                // Example: a scanner types a 13-digit code. From the ninth digit onward each
                // keystroke cancels the pending task and posts a new one, so addBarcode runs once,
                // 300 ms after the last digit, and reads the complete field rather than the
                // captured input.
                handler.postDelayed(barcodeRunnable!!, DEBOUNCE_MS)
            }
        })

        // Handles scanners and keyboards that end with Enter or an IME action; addBarcode runs at
        // once. A debounce task still pending afterwards finds the field cleared and returns at
        // the empty check.
        edtBarcode.setOnEditorActionListener { _, actionId, event ->
            val isEnter = actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)

            if (isEnter) {
                addBarcode()
                return@setOnEditorActionListener true
            }

            false
        }

        // search filter
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // The query is trimmed and lowercased here, so filterList can compare it against
                // lowercased values.
                val query = s.toString().trim().lowercase()
                filterList(query)
            }
        })

        // buttons
        btnLoadMasterFile.setOnClickListener { openMasterPicker() }
        btnAddManualBarcode.setOnClickListener { showManualBarcodeDialog() }
        btnExport.setOnClickListener { showExportDialog() }
        btnClearBin.setOnClickListener { showClearBinDialog() }

        btnCloseBin.setOnClickListener {
            closeCurrentBin()
        }

        btnEditBin.setOnClickListener { showEditBinDialog() }

        updateExpandableListView()

        // auto-load last master (if set)
        val last = prefs.getString(KEY_MASTER_URI, null)
        if (!last.isNullOrEmpty()) {
            try {
                val uri = Uri.parse(last)
                loadMasterCsvFromUri(uri, showToastOnSuccess = true)
            } catch (e: Exception) { /* ignore */ }
        }


    }

    override fun onBackPressed() {
        showExitDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            val uri = data.data ?: return
            // Only the master file picker is handled; results with any other request code, or
            // cancelled results, are ignored.
            if (requestCode == PICK_CSV_FILE) {
                // keep read access and save URI for auto-load next time
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putString(KEY_MASTER_URI, uri.toString())
                    .apply()
                loadMasterCsvFromUri(uri, showToastOnSuccess = true)
            }
        }
    }

    // ----------------- Add barcodes -----------------


    private fun addBarcode() {
        // Checks run in a fixed order: format, then store and bin, then master loaded, then master
        // membership. Each rejection plays the error feedback and clears the field so the next
        // scan starts clean. A closed bin only produces a warning and the scan is still counted.
        val barcode = edtBarcode.text.toString().trim()
        if (barcode.isEmpty()) return

        if (!barcode.matches(Regex("\\d{9,13}"))) {
            playErrorSound()
            Toast.makeText(this, "Barcode must be 9–13 digits", Toast.LENGTH_SHORT).show()
            edtBarcode.text.clear()
            return
        }

        val store = storeNo.trim()
        // Captured into the field before the emptiness check, so that refreshList saves the file
        // for the bin currently being scanned.
        binNo = edtBinNo.text.toString().trim()

        if (store.isEmpty() || binNo.isEmpty()) {
            playErrorSound()
            Toast.makeText(this, "Select store and bin first", Toast.LENGTH_SHORT).show()
            edtBarcode.text.clear()
            return
        }

        // MASTER FILE MUST BE LOADED
        if (masterBarcodes.isEmpty()) {
            playErrorSound()
            Toast.makeText(
                this,
                "Please load master file first",
                Toast.LENGTH_SHORT
            ).show()
            edtBarcode.text.clear()
            return
        }

        if (!masterBarcodes.containsKey(barcode)) {
            playErrorSound()
            // The banner stays visible until the next accepted scan calls hideScanError, so the
            // rejected barcode remains readable after the toast disappears.
            showUnknownItemError(barcode)
            Toast.makeText(this, "❌ Barcode not found in master file", Toast.LENGTH_SHORT).show()
            edtBarcode.text.clear()
            return
        }
// WARN if bin is closed
        if (closedBins.contains(binNo)) {
            playErrorSound()
            Toast.makeText(
                this,
                "⚠️ Adding to a closed bin",
                Toast.LENGTH_SHORT
            ).show()
        }


        val binItems = groupedItems[binNo]
        // Items are unique per barcode within a bin, but not across bins. Example: scanning the
        // same code twice in MXSC-001 gives one item with quantity 2; scanning it afterwards in
        // MXSC-002 creates a separate item with quantity 1.
        val existingItem = binItems?.find { it.barcode == barcode }

        if (existingItem != null) {
            existingItem.quantity += 1
            playSuccessSound()
        } else {
            val item = ScannedItem(
                store = store,
                barcode = barcode,
                bin = binNo,
                quantity = 1
            )
            scannedItems.add(item)
            groupedItems.getOrPut(binNo) { mutableListOf() }.add(item)
            playSuccessSound()
        }

        // The local list and file are updated first. The server always receives quantity 1 for
        // this scan, whatever the running local total is.
        hideScanError()
        refreshList()
        saveScanToServer(barcode)

        edtBarcode.text.clear()
        edtBarcode.requestFocus()
    }

    private fun showUnknownItemError(barcode: String) {
        tvScanError.text = "❌ ITEM NOT IN MASTER FILE\nBarcode: $barcode"
        tvScanError.visibility = View.VISIBLE
    }

    private fun hideScanError() {
        tvScanError.visibility = View.GONE
    }

    /**
     * The manual path takes free text without the digit rule. An unknown barcode only gets a
     * warning and is still added. When no master file is loaded it is accepted without any check,
     * and binNo and the error banner are left untouched.
     */
    private fun showManualBarcodeDialog() {
        val edt = EditText(this)
        edt.hint = "Enter barcode manually"
        edt.inputType = InputType.TYPE_CLASS_TEXT
        MaterialAlertDialogBuilder(this)
            .setTitle("Add Manual Barcode")
            .setView(edt)
            .setPositiveButton("Add") { _, _ ->
                val barcode = edt.text.toString().trim()
                if (barcode.isEmpty()) return@setPositiveButton

                val store = storeNo.trim()
                val bin = edtBinNo.text.toString().trim()

                if (store.isEmpty() || bin.isEmpty()) {
                    playErrorSound()
                    Toast.makeText(this, "Select store and bin first", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                // Check if barcode is in master file (optional warning)
                if (masterBarcodes.isNotEmpty() && !masterBarcodes.containsKey(barcode)) {
                    playErrorSound()
                    Toast.makeText(
                        this,
                        "⚠️ Warning: Barcode not in master file. Add anyway?",
                        Toast.LENGTH_LONG
                    ).show()
                    // Still add it (manual entry can override)
                } else {
                    playSuccessSound()
                }

                // Uses the same per-bin merge rule as addBarcode, so a manual entry of an
                // already-scanned code increments that item.
                val binItems = groupedItems[bin]
                val existingItem = binItems?.find { it.barcode == barcode }

                if (existingItem != null) {
                    existingItem.quantity += 1
                } else {
                    val item = ScannedItem(
                        store = store,
                        barcode = barcode,
                        bin = bin,
                        quantity = 1
                    )
                    scannedItems.add(item)
                    groupedItems.getOrPut(bin) { mutableListOf() }.add(item)
                }

                refreshList()
                saveScanToServer(barcode)
            }
            .setNegativeButton("Cancel") { d, _ -> d.dismiss() }
            .show()
    }

    /**
     * Rebuilds the list, rewrites the styled summary and overwrites the Downloads file. Example: A
     * with quantity 2 in MXSC-001, then B with quantity 1 newly added in MXSC-002 gives "Total
     * Items Scanned: 3 | Last Bin: MXSC-002 (1)", where the bin total covers the whole bin.
     */
    private fun refreshList() {
        updateExpandableListView()
        val totalQty = scannedItems.sumOf { it.quantity }

        val lastBin = scannedItems.lastOrNull()?.bin
        val lastBinQty = lastBin?.let { binName ->
            groupedItems[binName]?.sumOf { it.quantity } ?: 0
        } ?: 0

        val fullText = "Total Items Scanned: $totalQty | Last Bin: ${lastBin ?: ""} ($lastBinQty)"

        val spannable = SpannableString(fullText)

        // --- Color first part ---
        val firstPart = "Total Items Scanned:"
        val firstPartStart = fullText.indexOf(firstPart)
        // The first span runs up to, but not including, the "|" separator, so the separator itself
        // keeps the default style.
        val firstPartEnd = fullText.indexOf("|").takeIf { it >= 0 } ?: fullText.length
        spannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#1565C0")),
            firstPartStart, firstPartEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(StyleSpan(Typeface.BOLD), firstPartStart, firstPartEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // --- Color second part ---
        val secondPartStart = fullText.indexOf("Last Bin:")
        val secondPartEnd = fullText.length
        spannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#2E7D32")),
            secondPartStart, secondPartEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(StyleSpan(Typeface.BOLD), secondPartStart, secondPartEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        tvTotalCount.text = spannable

        // The returned file is stored again, so a failed write returns null and the next refresh
        // starts a new timestamped file.
        lastSavedFile = saveToDownloads(storeNo, binNo)
    }

    /**
     * Case-insensitive substring match on bin code or barcode; bins left with no matching items
     * are dropped, and an empty query restores the full map.
     */
    private fun filterList(query: String) {
        if (query.isEmpty()) {
            updateExpandableListView()
            return
        }

        val filtered = groupedItems.mapValues { (_, items) ->
            items.filter {
                it.bin.lowercase().contains(query) ||
                        it.barcode.lowercase().contains(query)
            }
        }.filterValues { it.isNotEmpty() }

        updateExpandableListView(filtered)
    }

    /**
     * Builds a new adapter on every call, so every group starts collapsed again. groupedItems
     * keeps insertion order, so bins are listed in the order they were first scanned.
     */
    private fun updateExpandableListView(filteredGroups: Map<String, List<ScannedItem>>? = null) {
        val groups = filteredGroups ?: groupedItems

        // Group data
        val groupData = mutableListOf<Map<String, String>>()
        val childData = mutableListOf<List<Map<String, String>>>()

        for ((binName, children) in groups) {
            val totalQty = children.sumOf { it.quantity }
            // The lock marker and total are part of the group label, which the long-press handler
            // later has to strip to get back the bin code.
            val displayName = if (closedBins.contains(binName)) {
                "$binName 🔒 (Total: $totalQty)"
            } else {
                "$binName (Total: $totalQty)"
            }
            groupData.add(mapOf("BIN" to displayName))
            childData.add(children.map { item ->
                mapOf("BARCODE" to
                        if (item.barcode == lastScannedBarcode) {
                            "${item.barcode} | Qty: ${item.quantity}"
                        } else {
                            "${item.barcode} | Qty: ${item.quantity}"
                        })
            })
        }

        // The "BIN" and "BARCODE" keys bind each row's map value to text1 of the built-in
        // single-line row layout.
        val adapter = SimpleExpandableListAdapter(
            this,
            groupData,
            android.R.layout.simple_expandable_list_item_1,
            arrayOf("BIN"),
            intArrayOf(android.R.id.text1),
            childData,
            android.R.layout.simple_expandable_list_item_1,
            arrayOf("BARCODE"),
            intArrayOf(android.R.id.text1)
        )

        expandableListView.setAdapter(adapter)

        // Collapse all by default
        for (i in 0 until adapter.groupCount) {
            expandableListView.collapseGroup(i)
        }

        // Long-press on child -> edit/delete quantity
        expandableListView.setOnItemLongClickListener { _, _, position, _ ->
            val posType = expandableListView.getExpandableListPosition(position)
            val type = ExpandableListView.getPackedPositionType(posType)
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                val groupPos = ExpandableListView.getPackedPositionGroup(posType)
                val childPos = ExpandableListView.getPackedPositionChild(posType)

                // Group label may carry the closed-bin lock after the bin name
                val binName = groupData[groupPos]["BIN"]!!.substringBefore(" (").removeSuffix(" 🔒")
                // childPos indexes into the map this list was built from, which may be the
                // filtered one, so the item lookup matches what is on screen.
                val clickedItem = groups[binName]?.get(childPos) ?: return@setOnItemLongClickListener true

                MaterialAlertDialogBuilder(this)
                    .setTitle("Manage Barcode")
                    .setMessage("Barcode: ${clickedItem.barcode}\nQty: ${clickedItem.quantity}")
                    .setPositiveButton("Edit Quantity") { _, _ ->
                        val editText = EditText(this)
                        editText.inputType = InputType.TYPE_CLASS_NUMBER
                        editText.setText(clickedItem.quantity.toString())

                        MaterialAlertDialogBuilder(this)
                            .setTitle("Edit Quantity")
                            .setView(editText)
                            .setPositiveButton("Save") { _, _ ->
                                val newQty = editText.text.toString().toIntOrNull()
                                // Only a positive integer is accepted; 0, blank or non-numeric
                                // input closes the dialog without any change.
                                if (newQty != null && newQty > 0) {
                                    clickedItem.quantity = newQty
                                    updateExpandableListView()

                                    val totalItems = scannedItems.sumOf { it.quantity }
                                    // Replaces the styled summary with plain text. The Downloads
                                    // file and the server are not updated by this edit.
                                    tvTotalCount.text = "Total Items Scanned: $totalItems"
                                }
                            }
                            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                            .show()
                    }
                    .setNegativeButton("Delete") { _, _ ->
                        groupedItems[binName]?.remove(clickedItem)
                        scannedItems.remove(clickedItem)
                        if (groupedItems[binName]?.isEmpty() == true) {
                            groupedItems.remove(binName)
                        }
                        updateExpandableListView()

                        val totalItems = scannedItems.sumOf { it.quantity }
                        tvTotalCount.text = "Total Items Scanned: $totalItems"
                    }
                    .setNeutralButton("Cancel") { d, _ -> d.dismiss() }
                    .show()
                return@setOnItemLongClickListener true
            }
            false
        }
    }

    /**
     * The badge has three states: no bin, a bin in closedBins, or any other bin, which counts as
     * active.
     */
    private fun updateCurrentBinDisplay() {
        val binName = edtBinNo.text.toString().trim()

        if (binName.isEmpty()) {
            tvCurrentBinDisplay.text = "Not selected"
            tvCurrentBinStatus.text = "NO BIN"
            tvCurrentBinStatus.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor("#9E9E9E"))
            return
        }

        tvCurrentBinDisplay.text = binName

        if (closedBins.contains(binName)) {
            tvCurrentBinStatus.text = "CLOSED"
            tvCurrentBinStatus.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor("#D32F2F"))
        } else {
            tvCurrentBinStatus.text = "ACTIVE"
            tvCurrentBinStatus.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor("#388E3C"))
        }
    }

    /**
     * Example: "Max Sarit" with counter 12 gives "MXSC-012". %03d pads only up to three digits, so
     * 1234 gives "MXSC-1234". A store missing from the map gets the "BIN" prefix.
     */
    private fun getNextBin(store: String): String {
        val prefix = storePrefixes[store] ?: "BIN"
        val counter = storeBinCounters[store] ?: 1
        val number = String.format("%03d", counter)
        return "$prefix-$number"
    }



    /**
     * In all three outcomes (no server id, server failure, network error) the bin is closed
     * locally and the next bin opened. Only the server-confirmed path skips the Room row.
     */
    private fun closeCurrentBin() {
        val store = storeNo
        val bin = edtBinNo.text.toString().trim()

        if (store.isEmpty() || bin.isEmpty()) {
            Toast.makeText(this, "Select store and bin first", Toast.LENGTH_SHORT).show()
            return
        }

        // resolve real server bin id from mapping table; a bin without one has none yet
        val binId = serverBinIds[bin] ?: 0
        if (binId == 0) {
            // no server-side bin id - save close offline
            Toast.makeText(this, "Server bin not ready. Closing locally.", Toast.LENGTH_SHORT).show()
            // With no server id, the bin code in the row is the only thing tying the close to a
            // bin.
            saveCloseBinToRoom(0, bin)        // store 0 for binId when unknown
            closeBinLocallyAndMoveNext(store, bin)
            return
        }

        // try online close
        val request = CloseBinRequest(bin_id = binId)
        ApiClient.api.closeBin(request).enqueue(object : Callback<BasicResponse> {
            override fun onResponse(
                call: Call<BasicResponse>,
                response: Response<BasicResponse>
            ) {
                // Both the HTTP status and the success flag in the body must hold for the close to
                // count as done on the server.
                if (response.isSuccessful && response.body()?.success == true) {
                    // server closed it - update local UI
                    closeBinLocallyAndMoveNext(store, bin)
                    // also attempt to drain any pending offline actions
                    syncRoomQueue()
                } else {
                    // server returned failure - save to room for later
                    saveCloseBinToRoom(binId, bin)
                    closeBinLocallyAndMoveNext(store, bin)
                    Toast.makeText(this@StockTakeActivity, "Closed offline. Will sync later.", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                // network error - save close to Room and continue
                saveCloseBinToRoom(binId, bin)
                closeBinLocallyAndMoveNext(store, bin)
                Toast.makeText(this@StockTakeActivity, "Closed offline. Will sync later.", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // helper to update UI after close (local or after server success)
    private fun closeBinLocallyAndMoveNext(store: String, bin: String) {
        // Example: closing MXSC-003 with the counter at 3 raises it to 4 and sets MXSC-004. The
        // counter follows the store and not the bin typed into the field, so closing a manually
        // entered bin also advances it.
        closedBins.add(bin)
        storeBinCounters[store] = (storeBinCounters[store] ?: 1) + 1
        val nextBin = getNextBin(store)
        edtBinNo.setText(nextBin)

        // reset local focus of currentBinId; createBinOnServer will set it if online
        currentBinId = 0
        createBinOnServer()
        // Redraws the groups so that the closed bin shows its lock marker.
        updateExpandableListView()
    }


    /**
     * The entered name is set untrimmed, but createBinOnServer trims it, so serverBinIds is still
     * keyed by the trimmed code.
     */
    private fun showEditBinDialog() {
        val edt = EditText(this)
        edt.setText(edtBinNo.text.toString())

        MaterialAlertDialogBuilder(this)
            .setTitle("Edit Bin")
            .setView(edt)
            .setPositiveButton("Save") { _, _ ->
                val newBinName = edt.text.toString()
                edtBinNo.setText(newBinName)
                createBinOnServer()
            }
            .setNegativeButton("Cancel") { d, _ -> d.dismiss() }
            .show()
    }

    /**
     * Works only on the bin currently in the field and only on local data; refreshList then
     * rewrites the Downloads file without those items. No request is sent to the server.
     */
    private fun showClearBinDialog() {
        val binName = edtBinNo.text.toString().trim()
        if (binName.isEmpty()) return

        val itemsToRemove = groupedItems[binName] ?: return

        MaterialAlertDialogBuilder(this)
            .setTitle("Clear Bin")
            .setMessage("Delete all ${itemsToRemove.sumOf { it.quantity }} items in $binName?")
            .setPositiveButton("Delete All") { _, _ ->
                scannedItems.removeAll(itemsToRemove)
                groupedItems.remove(binName)
                refreshList()
            }
            .setNegativeButton("Cancel") { d, _ -> d.dismiss() }
            .show()
    }

    /**
     * Nothing happens when there are no items; otherwise both buttons export, and they differ only
     * in whether the file is opened.
     */
    private fun showExportDialog() {
        if (scannedItems.isEmpty()) return

        MaterialAlertDialogBuilder(this)
            .setTitle("Export CSV")
            .setMessage("Open after export or just Close?")
            .setPositiveButton("Open") { _, _ -> exportToCSV(openAfter = true) }
            .setNegativeButton("Close") { _, _ -> exportToCSV(openAfter = false) }
            .show()
    }

    /**
     * The first call fixes the file name from the store and a timestamp. Each later call truncates
     * that file and writes every item from every store, so it always holds the whole session. Any
     * exception returns null.
     */
    private fun saveToDownloads(store: String, bin: String): File? {
        return try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadsDir.exists()) downloadsDir.mkdirs()

            val file = lastSavedFile ?: File(downloadsDir, "stock_take_${store}_${System.currentTimeMillis()}.txt")
            FileOutputStream(file, false).use { fos -> // overwrite each scan
                fos.write("Store | Barcode | Bin | Quantity\n".toByteArray())
                scannedItems.forEach { item ->
                    val line = "${item.store} | ${item.barcode} | ${item.bin} | ${item.quantity}\n"
                    fos.write(line.toByteArray())
                }
            }
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Each export creates a new Downloads entry through MediaStore, named with a timestamp. Values
     * are joined with plain commas. If insert returns null the method exits without a message.
     */
    private fun exportToCSV(openAfter: Boolean = false) {
        try {
            val fileName = "stock_take_export_${storeNo}_${System.currentTimeMillis()}.csv"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }

            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                val header = "Store,Barcode,Bin,Quantity\n"
                outputStream.write(header.toByteArray())
                scannedItems.forEach { item ->
                    val row = "${item.store},${item.barcode},${item.bin},${item.quantity}\n"
                    outputStream.write(row.toByteArray())
                }
            }

            // If no app can view text/csv, startActivity throws and the catch shows "Export
            // failed" even though the file has already been written.
            if (openAfter) {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "text/csv")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(intent)
            } else {
                Toast.makeText(this, "Exported to Downloads", Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Export failed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Restricting to text types keeps the picker on files that can be read line by line below.
     */
    private fun openMasterPicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "text/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        startActivityForResult(intent, PICK_CSV_FILE)
    }


    /**
     * The map is cleared before reading, so an exception partway through leaves only the rows read
     * so far. Only the first non-empty line is checked for a "barcode" or quoted "barcode" header.
     * Columns are split on bare commas: column 0 is the key, column 1 is the value or empty, and a
     * repeated barcode keeps its last row.
     */
    private fun loadMasterCsvFromUri(uri: Uri, showToastOnSuccess: Boolean = false) {
        try {
            val inputStream = contentResolver.openInputStream(uri)
            if (inputStream == null) {
                Toast.makeText(
                    this,
                    "Unable to open master file",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            val reader = inputStream.bufferedReader()
            masterBarcodes.clear()
            var isFirstLine = true

            reader.forEachLine { line ->
                val trimmed = line.trim()
                if (trimmed.isEmpty()) return@forEachLine

                if (isFirstLine) {
                    val lower = trimmed.lowercase()
                    if (lower.startsWith("barcode") || lower.startsWith("\"barcode\"")) {
                        isFirstLine = false
                        return@forEachLine
                    }
                    isFirstLine = false
                }

                // Example: "5901234123457,ABC123,Widget" stores key "5901234123457" with value
                // "ABC123". A quoted first column keeps its quotes and so never equals a scanned
                // digit string.
                val cols = trimmed.split(",")

                if (cols.isNotEmpty()) {
                    val barcode = cols[0].trim()
                    val itemCode = if (cols.size > 1) cols[1].trim() else ""

                    if (barcode.isNotEmpty()) {
                        masterBarcodes[barcode] = itemCode
                    }
                }
            }

            reader.close()
            inputStream.close()

            if (showToastOnSuccess) {
                Toast.makeText(
                    this,
                    "Master file loaded: ${masterBarcodes.size} barcodes",
                    Toast.LENGTH_SHORT
                ).show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Failed to load master CSV", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks only when the permission is not granted yet; the result is not read anywhere in this
     * activity.
     */
    private fun checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                123
            )
        }
    }

    /**
     * Needs both a store and a bin. The stocktake code is built from the store name, for example
     * "Max Sarit" becomes "MAX-SARIT". On success the returned id is stored under the trimmed bin
     * code, and a null bin_id is stored as 0, which later lookups treat as not ready.
     */
    private fun createBinOnServer() {
        val binName = edtBinNo.text.toString().trim()
        if (storeNo.isEmpty() || binName.isEmpty()) return

        val ctx = this
        val sm = SessionManager(ctx)

        val sessionId = storeNo.replace(" ", "-").uppercase()

        val request = CreateBinRequest(
            stocktake_code = sessionId,
            store_name = storeNo,
            bin_code = binName,
            device_id = deviceId,
            device_name = Build.MODEL,
            username = sm.getUsername()
        )

        ApiClient.api.createBin(request)
            .enqueue(object : Callback<CreateBinResponse> {

                override fun onResponse(
                    call: Call<CreateBinResponse>,
                    response: Response<CreateBinResponse>
                ) {
                    Log.d("BIN_API", "HTTP = ${response.code()}")

                    if (response.isSuccessful) {
                        val body = response.body()
                        Log.d("BIN_API", "BODY = $body")

                        if (body?.success == true) {
                            currentBinId = body.bin_id ?: 0
                            serverBinIds[binName] = currentBinId
                            Toast.makeText(
                                this@StockTakeActivity,
                                body.message ?: "Server bin ready",
                                Toast.LENGTH_SHORT
                            ).show()

                        } else {
                            Toast.makeText(
                                this@StockTakeActivity,
                                body?.message ?: "Server returned failure",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                    } else {
                        // The raw error body, or the HTTP code when there is none, is both logged
                        // and shown as the toast text.
                        val err = response.errorBody()?.string()
                        Log.e("BIN_API", err ?: "No error body")

                        Toast.makeText(
                            this@StockTakeActivity,
                            err ?: "HTTP ${response.code()}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                override fun onFailure(call: Call<CreateBinResponse>, t: Throwable) {
                    Log.e("BIN_API", t.stackTraceToString())
                    // Only a transport failure queues the bin for retry; HTTP errors and failure
                    // bodies are shown but not queued.
                    ioScope.launch {
                        queueBinAfterFailure(this@StockTakeActivity, request, binName)
                    }

                    Toast.makeText(
                        this@StockTakeActivity,
                        "Offline. Bin queued for synchronization.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Reads the bin field at call time. Without a known server id the scan becomes a Room row
     * carrying the bin code and binId 0, so the sync worker has to resolve the bin by code. The
     * UUID is built from the device id and the current millisecond.
     */
    private fun saveScanToServer(barcode: String) {
        val ctx = this
        val sm = SessionManager(ctx)
        val binName = edtBinNo.text.toString().trim()
        val resolvedBinId = serverBinIds[binName] ?: 0

        if (resolvedBinId == 0) {

            Toast.makeText(
                ctx,
                "Server bin not ready. Saved offline.",
                Toast.LENGTH_SHORT
            ).show()

            ioScope.launch {
                offlineDao.insert(
                    OfflineSyncEntity(
                        actionType = OfflineActions.SAVE_SCAN,
                        binId = 0, // MUST be 0, use binCode
                        binCode = binName,
                        barcode = barcode,
                        quantity = 1,
                        deviceId = deviceId,
                        scannedBy = sm.getUsername(),
                        scanUuid = "SCAN-$deviceId-${System.currentTimeMillis()}"
                    )
                )

                OfflineSyncScheduler.schedule(ctx)
            }

            return
        }


        val scanRequest = QueuedScan(
            binId = resolvedBinId,
            barcode = barcode,
            quantity = 1,
            deviceId = deviceId,
            scannedBy = sm.getUsername(),
            scanUuid = "SCAN-$deviceId-${System.currentTimeMillis()}"
        )

        uploadQueuedScan(scanRequest)
    }

    /**
     * A confirmed save also kicks off the offline queue. A non-success response and a transport
     * failure are queued through different helpers, and the failure path shows no toast.
     */
    private fun uploadQueuedScan(scan: QueuedScan) {
        val apiRequest = SaveItemRequest(
            bin_id = scan.binId,
            barcode = scan.barcode,
            quantity = scan.quantity,
            device_id = scan.deviceId,
            scanned_by = scan.scannedBy,
            scan_uuid = scan.scanUuid
        )

        ApiClient.api.saveItem(apiRequest)
            .enqueue(object : Callback<BasicResponse> {

                override fun onResponse(
                    call: Call<BasicResponse>,
                    response: Response<BasicResponse>
                ) {
                    if (response.isSuccessful && response.body()?.success == true) {

                        Toast.makeText(
                            this@StockTakeActivity,
                            "Saved to server",
                            Toast.LENGTH_SHORT
                        ).show()

                        syncRoomQueue()   // drain pending offline queue

                    } else {
                        ioScope.launch {
                            queueScanAfterResponse(this@StockTakeActivity, scan)
                        }

                        Toast.makeText(
                            this@StockTakeActivity,
                            "Saved offline. Will sync later.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                    // Server unreachable -> Room
                    ioScope.launch {
                        queueScanAfterFailure(this@StockTakeActivity, scan)
                    }
                }
            })
    }

    /**
     * Records the close in Room from the IO scope and then schedules sync; binId may be 0 when the
     * server never returned an id.
     */
    private fun saveCloseBinToRoom(binId: Int, binCode: String) {
        ioScope.launch {
            offlineDao.insert(
                OfflineSyncEntity(
                    actionType = OfflineActions.CLOSE_BIN,
                    binId = binId,
                    binCode = binCode
                )
            )
            OfflineSyncScheduler.schedule(this@StockTakeActivity)
        }
    }

    // -------------------- Room sync --------------------

    private fun syncRoomQueue() {
        OfflineSyncScheduler.schedule(this)
    }


    private fun playSuccessSound() {
        // seekTo(0) makes back-to-back scans replay the sound from the start instead of being
        // ignored while it is still playing.
        successPlayer?.apply {
            seekTo(0)
            start()
        }
        try {
            // On API 26+ a one-shot effect sets both duration and amplitude, the amplitude on the
            // 1–255 scale; older devices take only a duration. Vibration errors are swallowed so
            // they never block a scan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(50, 150)
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(50)
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun playErrorSound() {
        errorPlayer?.apply {
            seekTo(0)
            start()
        }
        try {
            // Longer and stronger than the success pulse, so that a rejected scan can be told
            // apart by feel alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(100, 200)
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(100)
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    override fun onDestroy() {
        // Nulling the players after release means any later feedback call skips them through the
        // safe calls.
        successPlayer?.release()
        errorPlayer?.release()
        successPlayer = null
        errorPlayer = null
        try {
            vibrator.cancel()
        } catch (e: Exception) { /* ignore */ }
        super.onDestroy()
    }

    private fun setupQuickBinButtons() {
        // RESET button - Go back to current bin number
        btnBinReset.setOnClickListener {
            val store = storeNo
            if (store.isNotEmpty()) {
                if (!storeBinCounters.containsKey(store)) {
                    storeBinCounters[store] = 1
                }
                edtBinNo.setText(getNextBin(store))
                createBinOnServer()   // open bin immediately
                Toast.makeText(
                    this,
                    "Bin reset to ${edtBinNo.text}",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(this, "Please select a store first", Toast.LENGTH_SHORT).show()
            }
        }


        // JUMP button - Quick jump to another bin number
        btnBinJump.setOnClickListener {
            showBinJumpDialog()
        }

        // LAST button - Switch to last used bin
        btnBinLast.setOnClickListener {
            // The bin of the newest added item; switching to it does not call the server, and
            // currentBinId changes only when that bin already has a known id.
            val lastBin = scannedItems.lastOrNull()?.bin

            if (lastBin != null) {
                edtBinNo.setText(lastBin)

                val binId = serverBinIds[lastBin]
                if (binId != null) {
                    currentBinId = binId
                }

                Toast.makeText(this, "Jumped to $lastBin", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "No previous bin found", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Jumping only sets the bin field and creates nothing on the server, so scans into a bin with
     * no known id go down the offline path keyed by bin code.
     */
    private fun showBinJumpDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_bin_jump, null)
        val etJumpBin = dialogView.findViewById<EditText>(R.id.etJumpBin)

        // Pre-fill with current bin
        etJumpBin.setText(edtBinNo.text.toString())
        // Selecting the prefilled text means the first keystroke replaces it.
        etJumpBin.selectAll()

        MaterialAlertDialogBuilder(this)
            .setTitle("Jump to Bin")
            .setView(dialogView)
            .setPositiveButton("Jump") { _, _ ->
                val binName = etJumpBin.text.toString().trim()
                if (binName.isNotEmpty()) {
                    edtBinNo.setText(binName)
                    val binId = serverBinIds[binName]
                    if (binId != null) {
                        currentBinId = binId
                    }
                    Toast.makeText(this, "Jumped to $binName", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()

        // Focus on input and show keyboard
        etJumpBin.requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Shown after the dialog so that the input field already has focus when the keyboard
        // opens.
        imm.showSoftInput(etJumpBin, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun setupControlsToggle() {
        btnToggleControls.setOnClickListener {
            toggleControlsVisibility()
        }
    }

    /**
     * Flips the panel, sets the matching label and persists the new state, which
     * restoreControlsState reads back on the next start.
     */
    private fun toggleControlsVisibility() {
        isControlsVisible = !isControlsVisible

        if (isControlsVisible) {
            // Expand (show controls)
            controlsLayout.visibility = View.VISIBLE
            btnToggleControls.text = "▲  COLLAPSE SETUP"
        } else {
            // Collapse (hide controls)
            controlsLayout.visibility = View.GONE
            btnToggleControls.text = "▼  EXPAND SETUP"
        }

        btnToggleControls.backgroundTintList =
            ColorStateList.valueOf(Color.parseColor("#6200EE"))

        // Save state
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean("controls_visible", isControlsVisible)
            .apply()
    }

    private fun restoreControlsState() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Defaults to showing the controls when nothing has been saved yet.
        isControlsVisible = prefs.getBoolean("controls_visible", true)

        if (isControlsVisible) {
            controlsLayout.visibility = View.VISIBLE
            btnToggleControls.text = "▲  COLLAPSE SETUP"
        } else {
            controlsLayout.visibility = View.GONE
            btnToggleControls.text = "▼  EXPAND SETUP"
        }

        btnToggleControls.backgroundTintList =
            ColorStateList.valueOf(Color.parseColor("#6200EE"))
    }

    /**
     * finish() drops all scan state held in memory; only the Downloads text file and any queued
     * Room rows remain after leaving.
     */
    private fun showExitDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Exit")
            .setMessage("Exit Stock Take? Scanned Data will be lost. Export First!!!")
            .setPositiveButton("Yes") { _, _ ->
                finish()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss() // keep app open
            }
            .show()
    }



}
