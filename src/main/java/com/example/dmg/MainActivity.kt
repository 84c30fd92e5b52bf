/*
 * The home screen that runs after login. It checks the license, shows a greeting, the network
 * status and trial notices, and opens the stock screens. It also offers a quick-scan dialog that
 * gathers barcodes into QuickScanManager and shares them as a CSV through FileProvider. onCreate
 * builds prefs, the scan manager and the sound players before the license gate, so onDestroy can
 * release the players even on an early exit. Typing (after a 300 ms pause), the Scan button and
 * the keyboard DONE key all go through addBarcodeToQuickScan. That method checks the barcode,
 * stores it, plays a sound, clears the field and redraws the count and list.
 */
package com.example.dmg

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.dmg.ui.license.LicenseActivity
import com.example.dmg.utils.LicenseManager
import com.example.dmg.utils.QuickScanManager
import com.example.dmg.utils.SessionManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Scans live in quickScanManager, which belongs to the activity and not to the dialog. Closing and
 * reopening the quick-scan dialog therefore shows the same items until they are cleared or the
 * activity is destroyed.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Counted from INSTALL_DATE in checkTrialStatus. For example, an install 12 whole days ago
     * leaves 30 - 12 = 18 days.
     */
    private val trialDays = 30
    private lateinit var prefs: SharedPreferences
    private lateinit var fabQuickScan: FloatingActionButton
    private lateinit var quickScanManager: QuickScanManager
    private lateinit var licenseManager: LicenseManager

    /**
     * Created once in onCreate and replayed from the start on each scan. Both are nullable because
     * MediaPlayer.create returns null when it fails, so every use goes through ?.
     */
    private var successPlayer: MediaPlayer? = null
    private var errorPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = getSharedPreferences("StockEasePrefs", Context.MODE_PRIVATE)
        quickScanManager = QuickScanManager(this)

        successPlayer = MediaPlayer.create(this, R.raw.success)
        errorPlayer = MediaPlayer.create(this, R.raw.error)

        // Without a usable license, go to the license screen instead of setting up this one
        licenseManager = LicenseManager(this)
        if (!licenseManager.isLicenseUsable()) {
            startActivity(Intent(this, LicenseActivity::class.java))
            finish()
            return
        }

        fabQuickScan = findViewById(R.id.fabQuickScan)

        // These run only after the license gate. fabQuickScan must already be looked up before
        // setupQuickScan attaches its listener.
        checkFirestoreConnection()
        checkTrialStatus()
        setupButtons()
        updateWelcomeMessage()
        updateStatus()
        setupClickEffects()
        setupQuickScan()
        updateLicenseStatus()
    }

    override fun onResume() {
        super.onResume()
        updateStatus()
        updateWelcomeMessage()
        // The result is handled inside runOnUiThread, so navigation happens on the main thread.
        // The user is sent away only when the refresh failed and the stored license is also no
        // longer usable. A failed refresh that still leaves a usable license keeps this screen.
        licenseManager.refreshSavedLicense { result ->
            runOnUiThread {
                if (!result.success && !licenseManager.isLicenseUsable()) {
                    startActivity(Intent(this, LicenseActivity::class.java))
                    finish()
                }
            }
        }
    }

    private fun updateLicenseStatus() {
        val key = licenseManager.getSavedLicenseKey()
        val expiry = licenseManager.getExpiryTime()
        if (licenseManager.isLicenseUsable() && key.isNotBlank()) {
            // toDays truncates. An expiry 2.9 days away shows 2 days, and an expiry less than one
            // day away shows 0.
            val daysLeft = TimeUnit.MILLISECONDS.toDays(expiry - System.currentTimeMillis())
            Toast.makeText(this, "🔑 License: $key | $daysLeft days remaining", Toast.LENGTH_SHORT).show()
        }
    }

    private fun checkFirestoreConnection() {
        val firestore = FirebaseFirestore.getInstance()
        // The same document is overwritten on every launch, and only the timestamp changes.
        // Success and failure each just show a toast, and the screen works the same either way.
        val testDoc = hashMapOf("message" to "StockEase V2 connected", "timestamp" to System.currentTimeMillis())
        firestore.collection("system_test").document("android_connection_test")
            .set(testDoc)
            .addOnSuccessListener {
                Toast.makeText(this, "✅ System connected successfully", Toast.LENGTH_LONG).show()
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, "⚠️ Connection failed: ${e.message}", Toast.LENGTH_LONG).show()
                e.printStackTrace()
            }
    }

    private fun setupQuickScan() {
        fabQuickScan.setOnClickListener { showQuickScanDialog() }
    }

    private fun showQuickScanDialog() {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        val dialogView = layoutInflater.inflate(R.layout.dialog_quick_scan, null)
        val etBarcode  = dialogView.findViewById<EditText>(R.id.etQuickBarcode)
        val tvCount    = dialogView.findViewById<TextView>(R.id.tvQuickCount)
        val btnScan    = dialogView.findViewById<Button>(R.id.btnQuickScan)
        val btnExport  = dialogView.findViewById<Button>(R.id.btnQuickExport)
        val btnClear   = dialogView.findViewById<Button>(R.id.btnQuickClear)
        val tvItemList = dialogView.findViewById<TextView>(R.id.tvItemList)
        updateQuickCount(tvCount)
        updateItemList(tvItemList)

        val dialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(true).create()
        dialog.show()
        // The window layout is set after show(). Width is 92% of the screen, so a 1080 px wide
        // display gives 993 px. The transparent background lets the layout's own shape show.
        dialog.window?.apply {
            setLayout((resources.displayMetrics.widthPixels * 0.92).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawableResource(android.R.color.transparent)
            setGravity(Gravity.CENTER)
        }

        // Local to this dialog call, so each opening has its own handler and pending runnable.
        // Only one add is ever waiting at a time.
        val handler = Handler(Looper.getMainLooper())
        var barcodeRunnable: Runnable? = null

        etBarcode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val barcode = s.toString().trim()
                // Fewer than 3 characters is ignored, including the empty text left after the
                // field is cleared. So clearing here does not re-trigger an add or an error.
                // Lengths 3 to 8 still reach addBarcodeToQuickScan, which rejects them. Any change,
                // clearing included, first cancels the pending add, so a barcode already added by
                // DONE or Scan (which clear the field) is not added again 300 ms later.
                barcodeRunnable?.let { handler.removeCallbacks(it) }
                if (barcode.length < 3) return
                // Text longer than 13 characters is rejected at once, without waiting for the
                // pause. Clearing the field fires afterTextChanged again with empty text, which
                // stops at the length check above.
                if (barcode.length > 13) {
                    etBarcode.text.clear()
                    playErrorSound()
                    Toast.makeText(this@MainActivity, "Barcode too long (max 13 digits)", Toast.LENGTH_SHORT).show()
                    return
                }
                // Captures the text as it is now. The add runs only if no further edit arrives
                // within 300 ms, so characters typed in a quick burst are taken as one barcode.
                barcodeRunnable = Runnable {
                    if (barcode.isNotEmpty()) addBarcodeToQuickScan(barcode, etBarcode, tvCount, tvItemList)
                }
                barcodeRunnable?.let { handler.postDelayed(it, 300) }
            }
        })

        // Adds at once with no delay. Empty text gives a prompt, and other invalid input is
        // rejected by addBarcodeToQuickScan.
        btnScan.setOnClickListener {
            val barcode = etBarcode.text.toString().trim()
            if (barcode.isNotEmpty()) addBarcodeToQuickScan(barcode, etBarcode, tvCount, tvItemList)
            else Toast.makeText(this, "Please enter a barcode", Toast.LENGTH_SHORT).show()
        }

        btnExport.setOnClickListener {
            // A null result is treated as nothing to export. A returned file is both announced and
            // passed to the share chooser.
            val file = quickScanManager.exportToCSV()
            if (file != null) { Toast.makeText(this, "✅ Exported: ${file.name}", Toast.LENGTH_LONG).show(); shareFile(file) }
            else Toast.makeText(this, "No items to export", Toast.LENGTH_SHORT).show()
        }

        btnClear.setOnClickListener {
            // The confirmation dialog appears only when items exist. After a confirmed clear, the
            // count and list are redrawn so the dialog shows the emptied state.
            if (quickScanManager.uniqueCount > 0) {
                AlertDialog.Builder(this).setTitle("Clear All Scans")
                    .setMessage("Delete all ${quickScanManager.uniqueCount} scanned items?")
                    .setPositiveButton("Yes") { _, _ ->
                        quickScanManager.clearScans(); updateQuickCount(tvCount); updateItemList(tvItemList)
                        Toast.makeText(this, "🗑️ All scans cleared", Toast.LENGTH_SHORT).show()
                    }.setNegativeButton("No", null).show()
            } else Toast.makeText(this, "No items to clear", Toast.LENGTH_SHORT).show()
        }

        // Returning true consumes DONE, even for empty text. Any other action returns false and
        // gets its default handling.
        etBarcode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val barcode = etBarcode.text.toString().trim()
                if (barcode.isNotEmpty()) addBarcodeToQuickScan(barcode, etBarcode, tvCount, tvItemList)
                true
            } else false
        }

        // Focus and the soft keyboard are requested so input can start as soon as the dialog
        // opens.
        etBarcode.requestFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(etBarcode, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The single add path for all three inputs. The regex accepts only 9 to 13 digits: 8 digits or
     * any letter fails, while 13 digits passes. Every outcome clears the field and refocuses it,
     * ready for the next scan.
     */
    fun addBarcodeToQuickScan(barcode: String, etBarcode: EditText, tvCount: TextView, tvItemList: TextView) {
        val cleanedBarcode = barcode.trim()
        if (cleanedBarcode.isEmpty()) return
        if (!cleanedBarcode.matches(Regex("^\\d{9,13}$"))) {
            playErrorSound(); Toast.makeText(this, "Barcode must be 9-13 digits", Toast.LENGTH_SHORT).show()
            etBarcode.text.clear(); etBarcode.requestFocus(); return
        }
        // A false result is treated as a failed add and gets the error sound. On success, the
        // toast shows the quantity the manager now holds for that barcode.
        val success = quickScanManager.addBarcode(cleanedBarcode)
        if (success) {
            playSuccessSound()
            val qty = quickScanManager.getQuantity(cleanedBarcode)
            Toast.makeText(this, "✅ Added: $cleanedBarcode (x$qty)", Toast.LENGTH_SHORT).show()
            etBarcode.text.clear(); updateQuickCount(tvCount); updateItemList(tvItemList); etBarcode.requestFocus()
        } else {
            playErrorSound(); Toast.makeText(this, "❌ Failed to add barcode", Toast.LENGTH_SHORT).show()
            etBarcode.text.clear(); etBarcode.requestFocus()
        }
    }

    private fun updateQuickCount(tvQuickCount: TextView) {
        val uniqueCount = quickScanManager.uniqueCount
        // Items is the number of distinct barcodes and Total is the sum of their quantities, so
        // scanning one barcode twice gives Items: 1 | Total: 2.
        tvQuickCount.text = "Items: $uniqueCount | Total: ${quickScanManager.totalQuantity}"
    }

    /**
     * The list is rebuilt from scratch on each call. Its ScrollView parent is hidden when there
     * are no scans and shown again once any exist. The line order follows the iteration order of
     * scans.
     */
    private fun updateItemList(tvItemList: TextView?) {
        if (tvItemList == null) return
        val parent = tvItemList.parent as? ScrollView
        val items = quickScanManager.scans
        if (items.isNotEmpty()) {
            parent?.visibility = View.VISIBLE
            val sb = StringBuilder()
            for ((barcode, qty) in items) sb.append("• $barcode (x$qty)\n")
            tvItemList.text = sb.toString()
        } else { parent?.visibility = View.GONE }
    }

    private fun shareFile(file: File) {
        try {
            // The authority must match a FileProvider declared for this package. getUriForFile
            // throws for a file outside that provider's configured paths, and the catch below
            // turns that into a toast.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content URI without
                // access to the app's files.
                type = "text/csv"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "Share CSV Export"))
        } catch (e: Exception) {
            e.printStackTrace(); Toast.makeText(this, "Error sharing file: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * seekTo(0) before start() makes a quick second scan replay the sound from the beginning.
     */
    private fun playSuccessSound() { successPlayer?.let { it.seekTo(0); it.start() } }
    fun playErrorSound() { errorPlayer?.let { it.seekTo(0); it.start() } }

    private fun setupButtons() {
        val btnTransfer = findViewById<LinearLayout>(R.id.btnStockTransfer)
        val btnStocktake = findViewById<LinearLayout>(R.id.btnStocktake)
        val btnOffers = findViewById<LinearLayout>(R.id.btnViewOffers)
        val btnLogout = findViewById<LinearLayout>(R.id.btnLogout)

        btnTransfer.setOnClickListener { startActivity(Intent(this, StockTransferActivity::class.java)) }

        // The session is checked at click time. An active stocktake resumes in the scanner, and
        // otherwise setup opens.
        btnStocktake.setOnClickListener {
            val sessionManager = SessionManager(this)
            if (sessionManager.hasActiveStocktakeSession()) startActivity(Intent(this, StockTakeScannerActivity::class.java))
            else startActivity(Intent(this, StockTakeSetupActivity::class.java))
        }

        btnOffers.setOnClickListener { startActivity(Intent(this, ViewOffersActivity::class.java)) }
        findViewById<LinearLayout>(R.id.btnProductLookup).setOnClickListener { startActivity(Intent(this, ProductLookupActivity::class.java)) }
        btnLogout.setOnClickListener { showLogoutDialog() }
    }

    /**
     * Values of 1000 and above become thousands. 1000 gives "1K", 1500 gives "1.5K" and 999 gives
     * "999". Formatting with %.1f uses the default locale's decimal sign.
     */
    private fun formatNumber(number: Int): String {
        return if (number >= 1000) {
            val value = number / 1000.0
            if (value % 1 == 0.0) "${value.toInt()}K" else "%.1fK".format(value)
        } else number.toString()
    }

    private fun updateWelcomeMessage() {
        // A blank or whitespace name falls back to "User".
        val fullName = SessionManager(this).getFullName().trim().takeIf { it.isNotEmpty() } ?: "User"
        val tvWelcome = findViewById<TextView>(R.id.tvWelcomeMsg)
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Hours 5–11 are morning and 12–16 afternoon. Everything else, including 0–4, is evening.
        val greeting = when {
            hour in 5..11 -> "Good morning"; hour in 12..16 -> "Good afternoon"; else -> "Good evening"
        }
        tvWelcome.text = "$greeting, $fullName 👋"
    }

    private fun updateStatus() {
        val tvStatus = findViewById<TextView>(R.id.tvStatus)
        if (isNetworkAvailable()) { tvStatus.text = "● Online"; tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark)) }
        else { tvStatus.text = "● Offline"; tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark)) }
    }

    /**
     * Returns false when there is no active network or no capabilities. Otherwise it checks only
     * that the network declares internet capability.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun setupClickEffects() {
        val buttons = listOf(R.id.btnStockTransfer, R.id.btnStocktake, R.id.btnViewOffers, R.id.btnLogout)
        for (buttonId in buttons) {
            val button = findViewById<LinearLayout>(buttonId)
            // Returning false leaves the touch unconsumed, so the tile's click listener still runs
            // after the alpha change.
            button?.setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> view.alpha = 0.7f
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.alpha = 1f
                }
                false
            }
        }
    }

    /**
     * Runs only without a usable license. INSTALL_DATE is written the first time, and IS_LICENSED
     * set to true suppresses the messages. An install 31 days ago gives 30 - 31 = -1, which shows
     * the expired toast. Either way it only shows a toast and blocks nothing.
     */
    private fun checkTrialStatus() {
        val isLicensed = licenseManager.isLicenseUsable()
        if (!isLicensed) {
            if (!prefs.contains("INSTALL_DATE")) prefs.edit().putLong("INSTALL_DATE", System.currentTimeMillis()).apply()
            val installDate = prefs.getLong("INSTALL_DATE", System.currentTimeMillis())
            val hasLicenseFlag = prefs.getBoolean("IS_LICENSED", false)
            if (!hasLicenseFlag) {
                val daysUsed = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - installDate)
                val remaining = trialDays - daysUsed
                if (remaining > 0) Toast.makeText(this, "Trial remaining: $remaining days", Toast.LENGTH_SHORT).show()
                else Toast.makeText(this, "⚠️ Trial expired! Please activate your license.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showLogoutDialog() {
        AlertDialog.Builder(this).setTitle("Confirm Logout").setMessage("Are you sure you want to log out?")
            .setPositiveButton("Yes") { _, _ ->
                prefs.edit().clear().apply()
                getSharedPreferences("login_pref", MODE_PRIVATE).edit().clear().apply()
                SessionManager(this).clearLoginSession()
                Toast.makeText(this, "Logged out successfully", Toast.LENGTH_SHORT).show()
                val intent = Intent(this, LoginActivity::class.java)
                // CLEAR_TOP with NEW_TASK, followed by finishAffinity, closes the activities in
                // this task. Back then cannot return to the home screen.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent); finishAffinity()
            }.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }.show()
    }

    override fun onDestroy() {
        // Both players are released before super.onDestroy and set to null, so later calls through
        // ?. do nothing.
        successPlayer?.release(); errorPlayer?.release(); successPlayer = null; errorPlayer = null
        super.onDestroy()
    }
}
