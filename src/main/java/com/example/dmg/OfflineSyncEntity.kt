/*
 * Defines the Room row type for the offline_sync_queue table: one action against a bin, with
 * optional barcode, scan and stocktake fields.
 */
package com.example.dmg

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room assigns id on insert when it is left at 0, and createdAt records when the object was built,
 * in epoch milliseconds.
 */
@Entity(tableName = "offline_sync_queue")
data class OfflineSyncEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val actionType: String,
    val binId: Int,
    val binCode: String,
    val barcode: String? = null,
    val quantity: Int = 1,
    val deviceId: String? = null,
    val scannedBy: String? = null,
    val scanUuid: String? = null,
    val stocktakeCode: String? = null,
    val storeName: String? = null,
    val deviceName: String? = null,
    val username: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
