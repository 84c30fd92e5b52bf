/*
 * Packs every row of the local item table, together with session and device details, into one
 * batch request and sends it. The result is true only when the HTTP call succeeds and the response
 * body reports success. An empty table returns false without any network call.
 */
package com.example.dmg

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.example.dmg.api.ApiClient
import com.example.dmg.api.UploadBatchRequest
import com.example.dmg.api.UploadItem
import com.example.dmg.data.AppDatabase
import com.example.dmg.utils.SessionManager
import java.util.UUID

object UploadManager {

    suspend fun uploadCurrentBatch(context: Context): Boolean {
        val db = AppDatabase.getDatabase(context)
        val session = SessionManager(context)
        val dao = db.itemDao()

        val items = dao.getAll()
        if (items.isEmpty()) return false

        // Bin range covered by this batch
        val firstBin = items.minByOrNull { it.bin }?.bin ?: ""
        // Bins are ordered by the field's natural comparison; because items is non-empty, the
        // empty-string fallback is never used.
        val lastBin = items.maxByOrNull { it.bin }?.bin ?: ""
        val totalItems = items.size
        // For example, three rows of quantity 2 give totalItems 3 and totalQty 6.
        val totalQty = items.sumOf { it.quantity }

        // A new random id is made on each call, so resending the same rows produces a different
        // batchId.
        val batchId = UUID.randomUUID().toString()
        // Every batch carries this same stocktake number.
        val stocktakeNo = "STK001"

        // The store and user come from SessionManager; when ANDROID_ID is null, the device id
        // becomes "UNKNOWN-DEVICE".
        val request = UploadBatchRequest(
            batchId = batchId,
            stocktakeNo = stocktakeNo,
            storeNo = session.getStocktakeStore(),
            firstBin = firstBin,
            lastBin = lastBin,
            totalItems = totalItems,
            totalQty = totalQty,
            scannedBy = session.getUsername(),
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "UNKNOWN-DEVICE",
            deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}",
            items = items.map {
                UploadItem(it.barcode, it.name, it.quantity, it.bin)
            }
        )

        // Any exception during the call is printed and reported as false instead of being thrown
        // to the caller.
        return try {
            val response = ApiClient.api.uploadBatch(request).execute()
            // A missing body or a success flag that is not true gives false even when the HTTP
            // status is successful.
            response.isSuccessful && response.body()?.success == true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
