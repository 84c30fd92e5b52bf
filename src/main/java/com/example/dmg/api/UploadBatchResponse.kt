/*
 * Reply to a batch upload: success flag and optional message.
 */
package com.example.dmg.api

data class UploadBatchResponse(
    val success: Boolean,
    val message: String? = null
)
