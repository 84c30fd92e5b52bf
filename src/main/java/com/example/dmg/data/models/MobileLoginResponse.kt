/*
 * Login reply where only success is required; message, user and session default to null.
 */
package com.example.dmg.data.models

data class MobileLoginResponse(
    val success: Boolean,
    val message: String? = null,
    val user: MobileUser? = null,
    val session: MobileSession? = null
)
