/*
 * Keeps a running count for each scanned barcode and stores it in private shared preferences, so
 * the counts survive a new instance. Every change rewrites the whole map through saveScans:
 * addBarcode, clearScans, and a removeBarcode that removed something. The constructor reloads the
 * map through loadScans, which keeps the in-memory map and the stored string in step. Readers get
 * copies or sums of the map, and exportToCSV writes the current counts to a file in app-specific
 * external storage.
 */
package com.example.dmg.utils

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class QuickScanManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("QuickScanPrefs", Context.MODE_PRIVATE)
    /**
     * Maps each barcode to its scan count; saveScans serializes this map and loadScans rebuilds
     * it.
     */
    private val scannedItems = mutableMapOf<String, Int>()

    init {
        loadScans()
    }

    /**
     * Increments the count for the barcode. Returns false for an empty barcode, true otherwise.
     */
    fun addBarcode(barcode: String): Boolean {
        if (barcode.isEmpty()) return false
        // A first scan starts from 0, so scanning the same barcode twice stores 2.
        val current = scannedItems[barcode] ?: 0
        scannedItems[barcode] = current + 1
        saveScans()
        return true
    }

    val scans: Map<String, Int>
        get() = scannedItems.toMap()

    val uniqueCount: Int
        get() = scannedItems.size

    val totalQuantity: Int
        get() = scannedItems.values.sum()

    /** Get the exact quantity for a specific barcode */
    fun getQuantity(barcode: String): Int {
        return scannedItems[barcode] ?: 0
    }

    /**
     * Same sum as totalQuantity.
     */
    fun getCount(): Int = scannedItems.values.sum()

    fun clearScans() {
        scannedItems.clear()
        saveScans()
    }

    fun exportToCSV(): File? {
        // Returns null when there is nothing to export, when external storage is unavailable, or
        // when writing throws.
        if (scannedItems.isEmpty()) return null

        return try {
            val fileName = "quick_scan_export_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.csv"
            val dir = context.getExternalFilesDir(null) ?: return null
            val file = File(dir, fileName)

            FileOutputStream(file).use { fos ->
                fos.write("Timestamp,Barcode,Quantity\n".toByteArray(Charsets.UTF_8))
                scannedItems.forEach { (barcode, quantity) ->
                    val time = System.currentTimeMillis()
                    fos.write("$time,$barcode,$quantity\n".toByteArray(Charsets.UTF_8))
                }
            }
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // Stored as "barcode:quantity" pairs joined by "|"
    private fun saveScans() {
        try {
            // {"A"=2, "B"=1} becomes "A:2|B:1", and this one string replaces the stored value on
            // every call.
            val storedScans = scannedItems.entries.joinToString("|") { "${it.key}:${it.value}" }
            prefs.edit().putString("scanned_items", storedScans).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadScans() {
        try {
            val storedScans = prefs.getString("scanned_items", null)
            if (!storedScans.isNullOrEmpty()) {
                scannedItems.clear()
                storedScans.split("|").forEach { entry ->
                    if (entry.isNotEmpty()) {
                        val parts = entry.split(":")
                        if (parts.size == 2) {
                            // An entry that does not split into exactly two parts is skipped, and
                            // a non-numeric count is read as 1, so "A:x" loads as A=1.
                            scannedItems[parts[0]] = parts[1].toIntOrNull() ?: 1
                        }
                    }
                }
            } else {
                scannedItems.clear()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure leaves an empty map rather than a partly loaded one.
            scannedItems.clear()
        }
    }

    /**
     * Removes a single barcode from the scanned items.
     */
    fun removeBarcode(barcode: String): Boolean {
        // Saves only when something changed; false means the barcode was not present.
        val removed = scannedItems.remove(barcode) != null
        if (removed) {
            saveScans()
        }
        return removed
    }

    /**
     * Checks whether the barcode has been scanned.
     */
    fun containsBarcode(barcode: String): Boolean {
        return scannedItems.containsKey(barcode)
    }
}
