package com.example.dmg.data.models

/**
 * Only success is required; session is present when HQ still accepts the token.
 */
data class SessionValidationResponse(
    val success: Boolean,
    val message: String? = null,
    val session: Session? = null
)
