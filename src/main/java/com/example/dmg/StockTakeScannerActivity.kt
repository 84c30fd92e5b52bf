/*
 * Runs a stock-take scanning screen in which each barcode, typed or scanned, is checked against a
 * master CSV held in memory and then counted per bin. Each count goes both to the database through
 * itemDao and to the in-memory scannedItems list. The active bin comes from the session or
 * BinManager and stays locked in its field until edited; closing a bin copies its in-memory items
 * into closedBins, which feeds the expandable list, and then moves to the next bin. updateSummary
 * reads totals from the DAO in a coroutine and refreshes three labels, while sound and vibration
 * signal each accepted or rejected scan.
 */
package com.example.dmg

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.SimpleExpandableListAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.dmg.data.AppDatabase
import com.example.dmg.data.Item
import com.example.dmg.data.ItemDao
import com.example.dmg.utils.SessionManager

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.coroutines.launch

class StockTakeScannerActivity : AppCompatActivity() {

    private lateinit var db: AppDatabase
    private var successPlayer: MediaPlayer? = null
    private var errorPlayer: MediaPlayer? = null
    private lateinit var vibrator: Vibrator

    /**
     * Bound to the main looper so the delayed add runs on the UI thread, where it reads and clears
     * views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending add.
     */
    private val addBarcodeRunnable = Runnable { addBarcode() }

    private lateinit var itemDao: ItemDao

    private lateinit var txtStore: TextView
    private lateinit var edtBin: EditText
    private lateinit var edtBarcode: EditText

    private lateinit var btnEditBin: Button

    private lateinit var btnCloseBin: Button

    private lateinit var listClosedBins: ExpandableListView

    private lateinit var txtTotalScans: TextView
    private lateinit var txtClosedBins: TextView
    private lateinit var txtCurrentBinQty: TextView

    /**
     * Set once in onCreate, from the intent extra or else the session.
     */
    private lateinit var store: String
    /**
     * Key for every scan: database rows and scannedItems entries are matched by barcode plus this
     * bin.
     */
    private var currentBin = ""

    /**
     * Maps barcode to description; while it is empty, addBarcode rejects every scan with "Load
     * Master File first".
     */
    private val masterBarcodes = mutableMapOf<String, String>()
    /**
     * Holds one entry per barcode and bin pair, and quantity counts the scans made while this
     * activity lives.
     */
    private val scannedItems = mutableListOf<ScannedItem>()
    /**
     * A linked map, so the closed list shows bins in the order they were first closed; closing the
     * same bin again replaces its items but keeps its place.
     */
    private val closedBins = linkedMapOf<String, MutableList<ScannedItem>>()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_stock_take_scanner)

        db = AppDatabase.getDatabase(this)

        // MediaPlayer.create can return null, which is why both players are nullable and used
        // through ?.let.
        successPlayer = MediaPlayer.create(this, R.raw.success)
        errorPlayer = MediaPlayer.create(this, R.raw.error)

        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator

        itemDao = db.itemDao()

        txtStore = findViewById(R.id.txtStore)
        edtBin = findViewById(R.id.edtBin)
        edtBarcode = findViewById(R.id.edtBarcode)

        edtBarcode.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

                val length = s.toString().trim().length

                // A scanner types one character at a time, so the add waits until the text has
                // not changed for 300 ms. Any change, clearing included, cancels the pending add.
                handler.removeCallbacks(addBarcodeRunnable)

                // Same 9 to 13 range as the regex in addBarcode, so only text of a plausible
                // length is auto-added; other lengths can still be submitted with Enter and are
                // then rejected there.
                if (length in 9..13) {

                    handler.postDelayed(addBarcodeRunnable, 300)

                }

            }

            override fun afterTextChanged(s: Editable?) {}

        })

        btnEditBin = findViewById(R.id.btnEditBin)

        btnCloseBin = findViewById(R.id.btnCloseBin)

        listClosedBins = findViewById(R.id.listClosedBins)

        txtTotalScans = findViewById(R.id.txtTotalScans)

        txtClosedBins = findViewById(R.id.txtClosedBins)

        txtCurrentBinQty = findViewById(R.id.txtCurrentBinQty)

        val session = SessionManager(this)

        // An intent extra wins over the stored session value.
        store = intent.getStringExtra("STORE")
            ?: session.getStocktakeStore()

        txtStore.text = store

        // Load the master file from the intent or the saved session

        val masterUriString =
            intent.getStringExtra("MASTER_URI")
                ?: session.getMasterUri()

        // With no URI the map stays empty, so every scan fails until a master file is supplied.
        if (masterUriString.isNullOrBlank()) {

            Toast.makeText(
                this,
                "No Master File Received",
                Toast.LENGTH_LONG
            ).show()

        } else {

            Toast.makeText(
                this,
                "Master File Received",
                Toast.LENGTH_SHORT
            ).show()

            val uri = Uri.parse(masterUriString)

            loadMasterCsvFromUri(uri)

        }

        // A blank saved bin falls back to the store's default bin.
        currentBin =
            session.getCurrentBin()
                .ifBlank {
                    BinManager.getDefaultBin(store)
                }

        edtBin.setText(currentBin)

        // Saved back so the default chosen above becomes the session's bin.
        SessionManager(this).saveCurrentBin(currentBin)

        // Locked so scanner input can only land in the barcode field.
        edtBin.isEnabled = false

        edtBarcode.requestFocus()

        updateSummary()

        btnEditBin.setOnClickListener {

            edtBin.isEnabled = true

            edtBin.requestFocus()
            edtBin.selectAll()

        }

        // Accepts the IME Done action or a hardware Enter key-down; checking ACTION_DOWN means the
        // matching key-up falls through to false and one press is handled once.
        edtBin.setOnEditorActionListener { _, actionId, event ->
            val isEnterKeyEvent = event != null &&
                    event.keyCode == KeyEvent.KEYCODE_ENTER &&
                    event.action == KeyEvent.ACTION_DOWN

            if (actionId == EditorInfo.IME_ACTION_DONE || isEnterKeyEvent) {
                val enteredBin = edtBin.text.toString().trim()
                
                // A blank entry leaves the field editable so the user can retype.
                if (enteredBin.isBlank()) {
                    playErrorSound()
                    Toast.makeText(this, "Enter Bin Number", Toast.LENGTH_SHORT).show()
                    return@setOnEditorActionListener true
                }

                // 1. Save the new bin as the current active bin
                currentBin = enteredBin
                SessionManager(this).saveCurrentBin(currentBin)

                // 2. Show the trimmed value in the text field
                edtBin.setText(currentBin)

                // 3. Lock the EditText back so you can't accidentally type in it
                edtBin.isEnabled = false

                // 4. Move the cursor down to the barcode scanner box
                edtBarcode.requestFocus()
                edtBarcode.selectAll()

                return@setOnEditorActionListener true
            }
            false
        }

        edtBarcode.setOnEditorActionListener { _, actionId, event ->

            val isEnter =
                actionId == EditorInfo.IME_ACTION_DONE ||
                        event?.keyCode == KeyEvent.KEYCODE_ENTER

            if (isEnter) {

                // addBarcode clears the field, and that change runs onTextChanged, which removes
                // any pending delayed add, so a scan that is also followed by Enter is counted
                // once; a repeat call finds the field empty and returns.
                addBarcode()

                return@setOnEditorActionListener true

            }

            false

        }

        btnCloseBin.setOnClickListener {

            Toast.makeText(
                this,
                "Closing $currentBin",
                Toast.LENGTH_SHORT
            ).show()

            // Copy the items scanned into the current bin to the closed bins
            val binItems = scannedItems.filter { it.bin == currentBin }.toMutableList()

            // A bin with no scans is not recorded, so closing it only advances to the next bin.
            if (binItems.isNotEmpty()) {
                closedBins[currentBin] = binItems
                updateClosedBinsList()
            }

            // The bin name after the one just closed comes from BinManager.
            currentBin = BinManager.getNextBin(currentBin)

            SessionManager(this).saveCurrentBin(currentBin)
            edtBin.setText(currentBin)
            edtBin.isEnabled = false
            // Clearing also cancels any pending delayed add through the text watcher.
            edtBarcode.text.clear()
            edtBarcode.requestFocus()

            updateSummary()

        }

    }

    /**
     * Checks run in order (empty, format, bin, master loaded, known barcode), and each failure
     * except an empty field plays the error feedback; the bin check alone leaves the text in
     * place.
     */
    private fun addBarcode() {

        val barcode = edtBarcode.text.toString().trim()

        if (barcode.isEmpty()) return

        // matches needs the whole string to be digits, so for example "12345678X" is long enough
        // to trigger the delayed add but fails here.
        val regex = Regex("\\d{9,13}")

        if (!regex.matches(barcode)) {

            playErrorSound()

            Toast.makeText(
                this,
                "Barcode must be 9-13 digits",
                Toast.LENGTH_SHORT
            ).show()

            edtBarcode.text.clear()
            edtBarcode.requestFocus()

            return

        }

        if (currentBin.isBlank()) {

            playErrorSound()

            Toast.makeText(
                this,
                "No active bin",
                Toast.LENGTH_SHORT
            ).show()

            return

        }

        if (masterBarcodes.isEmpty()) {

            playErrorSound()

            Toast.makeText(
                this,
                "Load Master File first",
                Toast.LENGTH_SHORT
            ).show()

            edtBarcode.text.clear()
            edtBarcode.requestFocus()

            return

        }

        // An exact string match, so leading zeros count; master keys were trimmed when loaded.
        if (!masterBarcodes.containsKey(barcode)) {

            playErrorSound()

            Toast.makeText(
                this,
                "Barcode not found in Master File",
                Toast.LENGTH_SHORT
            ).show()

            edtBarcode.text.clear()
            edtBarcode.requestFocus()

            return

        }

        // The lookup and write run in a lifecycle-bound coroutine while the method carries on, so
        // the success feedback and field clear happen before the write completes.
        lifecycleScope.launch {

            // Finds the row for this barcode in this bin; none means a new Item with the master
            // description (or an empty string), otherwise its quantity goes up by one, e.g. from 2
            // to 3.
            val existing = itemDao.getItem(
                barcode,
                currentBin
            )

            if (existing == null) {

                itemDao.insert(
                    Item(
                        0,
                        barcode,
                        masterBarcodes[barcode] ?: "",
                        1,
                        store,
                        currentBin,
                        1,
                        null
                    )
                )

            } else {

                itemDao.updateQuantity(
                    existing.id,
                    existing.quantity + 1
                )

            }

            // The in-memory list mirrors the database count; the same barcode scanned in two bins
            // gives two separate entries.
            val scannedItem = scannedItems.find {
                it.barcode == barcode && it.bin == currentBin
            }

            if (scannedItem == null) {

                scannedItems.add(
                    ScannedItem(
                        store,
                        barcode,
                        currentBin,
                        1
                    )
                )

            } else {

                scannedItem.quantity++

            }

            // Runs after the write, so the labels include this scan.
            updateSummary()

        }

        playSuccessSound()

        edtBarcode.text.clear()
        edtBarcode.requestFocus()

    }

    private fun loadMasterCsvFromUri(uri: Uri) {

        try {

            val inputStream = contentResolver.openInputStream(uri)

            if (inputStream == null) {

                Toast.makeText(
                    this,
                    "Unable to open Master File",
                    Toast.LENGTH_SHORT
                ).show()

                return

            }

            val reader = BufferedReader(
                InputStreamReader(inputStream)
            )

            // Cleared only after the stream opens, so a failed open keeps any previously loaded
            // barcodes.
            masterBarcodes.clear()

            // True until the first non-empty line has been seen.
            var skipHeader = true

            // Skips empty lines and an optional header row
            reader.forEachLine { rawLine ->

                val raw = rawLine.trim()

                if (raw.isEmpty()) return@forEachLine

                // Only the first non-empty line is checked for a header starting with "barcode"
                if (skipHeader) {
                    val lowerLine = raw.lowercase()
                    if (lowerLine.startsWith("barcode") || lowerLine.startsWith("\"barcode\"")) {
                        skipHeader = false
                        return@forEachLine
                    }
                    skipHeader = false
                }

                // Column one is the barcode and column two the description, and later columns are
                // ignored; e.g. "123456789,Soap,2" stores "123456789" mapped to "Soap".
                val tokens = raw.split(",")

                if (tokens.isNotEmpty()) {

                    val barcode = tokens[0].trim()
                    val description = if (tokens.size > 1) tokens[1].trim() else ""

                    if (barcode.isNotEmpty()) {
                        // A repeated barcode overwrites the earlier description; keys are not
                        // checked for digits here, but only all-digit keys can ever match a scan.
                        masterBarcodes[barcode] = description
                    }

                }

            }

            reader.close()
            inputStream.close()

            Toast.makeText(
                this,
                "Loaded ${masterBarcodes.size} Barcodes",
                Toast.LENGTH_SHORT
            ).show()

        } catch (e: Exception) {

            // Any failure partway through leaves the map holding only the lines read so far.
            e.printStackTrace()

            Toast.makeText(
                this,
                "Failed to load Master File",
                Toast.LENGTH_SHORT
            ).show()

        }

    }

    /**
     * Rebuilds the whole adapter from closedBins each time a bin is closed, one group per bin and
     * one child row per scanned barcode.
     */
    private fun updateClosedBinsList() {
        val groupData = ArrayList<Map<String, String>>()
        val childData = ArrayList<List<Map<String, String>>>()

        for ((binName, items) in closedBins) {
            // Sums the bin's quantities for its header; e.g. items with 2 and 3 scans give "A1 (5
            // Units)" for a bin named A1.
            var listTotal = 0
            for (item in items) {
                listTotal += item.quantity
            }

            // Creating the header string (Bin Name + Total Qty)
            groupData.add(mapOf("BIN" to "$binName ($listTotal Units)"))

            // Creating the child rows for the underlying items
            val childList = ArrayList<Map<String, String>>()
            for (item in items) {
                childList.add(mapOf("ITEM" to "${item.barcode}    Qty ${item.quantity}"))
            }
            childData.add(childList)
        }

        // Group and child rows both use the platform's one-line item layout, filling text1 from
        // the "BIN" and "ITEM" keys.
        val adapter = SimpleExpandableListAdapter(
            this,
            groupData,
            android.R.layout.simple_expandable_list_item_1,
            arrayOf("BIN"),
            intArrayOf(android.R.id.text1),
            childData,
            android.R.layout.simple_expandable_list_item_1,
            arrayOf("ITEM"),
            intArrayOf(android.R.id.text1)
        )

        listClosedBins.setAdapter(adapter)
    }

    private fun updateSummary() {

        lifecycleScope.launch {

            // Totals come from the database, while the closed count comes from the in-memory map,
            // so it counts only bins with items closed while this activity lives.
            val totalScans = itemDao.getScanCount()
            val closedBinsCount = closedBins.size
            val binQty = itemDao.getBinQuantity(currentBin)

            txtTotalScans.text = "Items $totalScans"

            txtClosedBins.text = "Closed $closedBinsCount"

            txtCurrentBinQty.text = "Bin Qty $binQty"

        }

    }

    /**
     * seekTo(0) restarts the clip if it is still playing, so fast scans each get a sound.
     */
    private fun playSuccessSound() {

        successPlayer?.let {
            it.seekTo(0)
            it.start()
        }

        try {

            // Devices on API 26 and up use a VibrationEffect at amplitude 150 for 50 ms; older
            // ones get a plain 50 ms buzz, and any vibration error is swallowed so the scan flow
            // goes on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        50,
                        150
                    )
                )

            } else {

                vibrator.vibrate(50)

            }

        } catch (e: Exception) {
        }

    }

    /**
     * Same pattern as the success feedback but longer and stronger, 100 ms at amplitude 200, so
     * errors feel different.
     */
    private fun playErrorSound() {

        errorPlayer?.let {
            it.seekTo(0)
            it.start()
        }

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        100,
                        200
                    )
                )

            } else {

                vibrator.vibrate(100)

            }

        } catch (e: Exception) {
        }

    }

    override fun onDestroy() {
        // Removes a pending delayed add so addBarcode cannot run after the players are released.
        handler.removeCallbacks(addBarcodeRunnable)
        successPlayer?.release()
        errorPlayer?.release()
        super.onDestroy()
    }

    /**
     * Back shows a choice: Dashboard opens StockTakeDashboardActivity without finishing this
     * screen, Main Menu finishes it, and Cancel only closes the dialog.
     */
    override fun onBackPressed() {

        AlertDialog.Builder(this)
            .setTitle("Exit StockTake")
            .setMessage("Where would you like to go?")

            .setPositiveButton("Dashboard") { _, _ ->

                startActivity(
                    Intent(
                        this,
                        StockTakeDashboardActivity::class.java
                    )
                )

            }

            .setNegativeButton("Main Menu") { _, _ ->

                finish()

            }

            .setNeutralButton("Cancel", null)

            .show()

    }

}
