/*
 * Update data converted by Gson, with property names matching the JSON keys exactly.
 */
package com.example.dmg.updater

data class UpdateInfo(
    val app_id: String,
    val version_code: Int,
    val version_name: String,
    val update_available: Boolean,
    val apk_url: String,
    val sha256: String,
    val message: String
)
