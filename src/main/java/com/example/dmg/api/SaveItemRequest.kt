/*
 * Body for saving one scanned barcode and its quantity into a bin.
 */
package com.example.dmg.api

data class SaveItemRequest(
    val bin_id: Int,
    val barcode: String,
    val quantity: Int,
    val device_id: String,
    val scanned_by: String,
    val scan_uuid: String
)
