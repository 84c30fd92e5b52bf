/*
 * Holds one queued scan's bin, barcode, quantity, device, user and scanUuid values.
 */
package com.example.dmg

data class QueuedScan(
    val binId: Int,
    val barcode: String,
    val quantity: Int,
    val deviceId: String,
    val scannedBy: String,
    val scanUuid: String
)
