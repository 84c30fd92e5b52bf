/*
 * Success flag and message returned by the save-item and close-bin calls.
 */
package com.example.dmg.api

data class BasicResponse(
    val success: Boolean,
    val message: String
)
