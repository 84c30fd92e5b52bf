/*
 * Replays locally queued offline actions against the server in a background WorkManager job.
 * doWork reads every queued row, sends each to a create-bin, save-scan or close-bin call by its
 * action type, and deletes only the rows whose call succeeded. Each call wraps a Retrofit callback
 * in a suspending function. Bin ids returned by create-bin calls are kept in a per-run map, so
 * later scan and close rows for the same local bin code can be sent in the same pass.
 */
package com.example.dmg

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.dmg.api.ApiClient
import com.example.dmg.api.BasicResponse
import com.example.dmg.api.CloseBinRequest
import com.example.dmg.api.CreateBinRequest
import com.example.dmg.api.CreateBinResponse
import com.example.dmg.api.SaveItemRequest
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Worker that pushes queued offline actions back to the server.
 */
class OfflineSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val offlineDao = DatabaseProvider.getDatabase(context).offlineSyncDao()

    // A temporary map to hold server-returned bin_id, so local scans accurately map to real bins
    private val serverBinMap = mutableMapOf<String, Int>() // Key: local binCode, Value: server binId

    override suspend fun doWork(): Result {

        val allSyncs = offlineDao.getAll()
        // An empty queue finishes at once as success, with no network calls.
        if (allSyncs.isEmpty()) return Result.success()

        // Rows are handled one at a time in the order getAll returns them, so a scan or close row
        // can use the map only if its bin's create row came earlier in this loop.
        for (sync in allSyncs) {
            // Unknown action types count as failure, so such rows are never deleted here.
            val success = when (sync.actionType) {
                OfflineActions.CREATE_BIN -> syncCreateBin(sync)
                OfflineActions.SAVE_SCAN -> syncScan(sync)
                OfflineActions.CLOSE_BIN -> syncCloseBin(sync)
                else -> false
            }

            // If synced successfully, remove it from the local queue. A created bin's server id
            // is first written to its queued rows, so they still resolve if they fail this run.
            if (success) {
                // getValue cannot miss here, because syncCreateBin returns true only after storing
                // this bin code's id in serverBinMap.
                if (sync.actionType == OfflineActions.CREATE_BIN) offlineDao.assignBinId(sync.binCode, serverBinMap.getValue(sync.binCode))
                offlineDao.delete(sync)
            }
        }

        // Success is returned even when some rows failed, and those rows stay queued for a later
        // run.
        return Result.success()
    }

    private suspend fun syncCreateBin(item: OfflineSyncEntity): Boolean {
        // Any missing required field ends the sync as failed before a request is sent, leaving the
        // row queued.
        val req = CreateBinRequest(
            stocktake_code = item.stocktakeCode ?: return false,
            store_name = item.storeName ?: return false,
            bin_code = item.binCode,
            device_id = item.deviceId ?: return false,
            device_name = item.deviceName ?: return false,
            username = item.username ?: return false
        )

        // suspendCoroutine suspends until the Retrofit callback resumes it exactly once with true
        // or false.
        return suspendCoroutine { cont ->
            ApiClient.api.createBin(req).enqueue(object : Callback<CreateBinResponse> {
                override fun onResponse(call: Call<CreateBinResponse>, response: Response<CreateBinResponse>) {
                    val body = response.body()
                    // All four checks must hold, so an HTTP success with success false or no
                    // bin_id still counts as failure.
                    if (response.isSuccessful && body != null && body.success && body.bin_id != null) {
                        serverBinMap[item.binCode] = body.bin_id
                        cont.resume(true)
                    } else {
                        cont.resume(false)
                    }
                }
                // Network or conversion errors resolve to false instead of throwing, so one failed
                // row does not stop the loop.
                override fun onFailure(call: Call<CreateBinResponse>, t: Throwable) { cont.resume(false) }
            })
        }
    }

    private suspend fun syncScan(item: OfflineSyncEntity): Boolean {
        // A positive stored binId wins; otherwise the id comes from a bin created earlier in this
        // run. For example, binId 0 with binCode B1 created this run as server id 57 sends 57,
        // while no map entry fails the row without a request.
        val binId = if (item.binId > 0) item.binId else serverBinMap[item.binCode] ?: return false

        // Null optional fields are sent as empty strings rather than failing the row.
        val saveReq = SaveItemRequest(
            bin_id = binId,
            barcode = item.barcode ?: "",
            quantity = item.quantity,
            device_id = item.deviceId ?: "",
            scanned_by = item.scannedBy ?: "",
            scan_uuid = item.scanUuid ?: ""
        )

        return suspendCoroutine { cont ->
            ApiClient.api.saveItem(saveReq).enqueue(object : Callback<BasicResponse> {
                override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                    val body = response.body()
                    cont.resume(response.isSuccessful && body != null && body.success)
                }
                override fun onFailure(call: Call<BasicResponse>, t: Throwable) { cont.resume(false) }
            })
        }
    }

    private suspend fun syncCloseBin(item: OfflineSyncEntity): Boolean {
        // Resolves the bin id the same way as syncScan.
        val binId = if (item.binId > 0) item.binId else serverBinMap[item.binCode] ?: return false

        return suspendCoroutine { cont ->
            ApiClient.api.closeBin(CloseBinRequest(bin_id = binId)).enqueue(object : Callback<BasicResponse> {
                override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                    val body = response.body()
                    cont.resume(response.isSuccessful && body != null && body.success)
                }
                override fun onFailure(call: Call<BasicResponse>, t: Throwable) { cont.resume(false) }
            })
        }
    }
}
