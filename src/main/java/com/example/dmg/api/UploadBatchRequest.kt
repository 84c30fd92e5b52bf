package com.example.dmg.api

/**
 * One stock-take batch sent to HQ with all its items; the JSON keys match the property names.
 */
data class UploadBatchRequest(
    val batchId: String,
    val stocktakeNo: String,
    val storeNo: String,
    val firstBin: String,
    val lastBin: String,
    val totalItems: Int,
    val totalQty: Int,
    val scannedBy: String,
    val deviceId: String,
    val deviceInfo: String,
    val items: List<UploadItem>
)

data class UploadItem(
    val barcode: String,
    val name: String,
    val quantity: Int,
    val bin: String
)
