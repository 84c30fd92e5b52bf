package com.example.dmg

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.example.dmg.data.Item
import java.io.BufferedWriter
import java.io.OutputStreamWriter

/**
 * Stateless helper that writes a list of items to a CSV in the shared Downloads collection.
 */
object ExportManager {

    /**
     * Export inventory list to CSV file in public Downloads folder.
     * Uses the MediaStore Downloads collection.
     * Returns Uri of the saved file or null if failed.
     */
    fun exportToCsv(context: Context, fileName: String, items: List<Item>): Uri? {
        return try {
            val resolver = context.contentResolver
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                // Files go under a StockEase subfolder of Downloads, not the Downloads root.
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/StockEase")
            }

            // insert can return null, and the method then returns null without writing anything.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)

            uri?.let { fileUri ->
                resolver.openOutputStream(fileUri)?.let { outputStream ->
                    // Closing the writer also closes the underlying stream
                    BufferedWriter(OutputStreamWriter(outputStream, Charsets.UTF_8), 8192).use { writer ->
                        // Header
                        writer.append("Store,Bin,Barcode,Quantity").append('\n')
                        // Data rows
                        // A field holding a comma, quote or line break is quoted, its quotes doubled.
                        fun csv(v: String) = if (v.none { it in ",\"\r\n" }) v else "\"" + v.replace("\"", "\"\"") + "\""
                        for (item in items) {
                            writer.append("${csv(item.store)},${csv(item.bin)},${csv(item.barcode)},${item.quantity}").append('\n')
                        }
                    }
                }
            }

            // The uri is returned even if openOutputStream gave null, so the entry may exist but
            // be empty.
            uri
        } catch (e: Exception) {
            // Any exception thrown while inserting or writing turns into a null result.
            e.printStackTrace()
            null
        }
    }
}
