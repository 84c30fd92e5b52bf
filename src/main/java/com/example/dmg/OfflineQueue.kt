package com.example.dmg

import android.content.Context
import com.example.dmg.api.CreateBinRequest

/**
 * Stores a bin that HQ could not create as a CREATE_BIN row; its scans and close find the server
 * id through binCode once the worker has created it.
 */
suspend fun queueBinAfterFailure(context: Context, request: CreateBinRequest, binCode: String) {
    queue(
        context,
        OfflineSyncEntity(
            actionType = OfflineActions.CREATE_BIN,
            binId = 0,
            binCode = binCode,
            deviceId = request.device_id,
            stocktakeCode = request.stocktake_code,
            storeName = request.store_name,
            deviceName = request.device_name,
            username = request.username
        )
    )
}

/** HQ answered but did not save the scan. */
suspend fun queueScanAfterResponse(context: Context, scan: QueuedScan) = queueScan(context, scan)

/** HQ could not be reached. */
suspend fun queueScanAfterFailure(context: Context, scan: QueuedScan) = queueScan(context, scan)

private suspend fun queueScan(context: Context, scan: QueuedScan) {
    queue(
        context,
        OfflineSyncEntity(
            actionType = OfflineActions.SAVE_SCAN,
            binId = scan.binId,
            binCode = "",
            barcode = scan.barcode,
            quantity = scan.quantity,
            deviceId = scan.deviceId,
            scannedBy = scan.scannedBy,
            scanUuid = scan.scanUuid
        )
    )
}

private suspend fun queue(context: Context, row: OfflineSyncEntity) {
    DatabaseProvider.getDatabase(context).offlineSyncDao().insert(row)
    OfflineSyncScheduler.schedule(context)
}
