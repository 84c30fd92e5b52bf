/*
 * Body for creating or fetching a bin; property names become JSON keys.
 */
package com.example.dmg.api

data class CreateBinRequest(
    val stocktake_code: String,
    val store_name: String,
    val bin_code: String,
    val device_id: String,
    val device_name: String,
    val username: String
)
