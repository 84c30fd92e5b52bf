/*
 * Result of create-or-get bin; the message and ids stay null when the reply omits them.
 */
package com.example.dmg.api

data class CreateBinResponse(
    val success: Boolean,
    val message: String? = null,
    val session_id: Int? = null,
    val bin_id: Int? = null
)
