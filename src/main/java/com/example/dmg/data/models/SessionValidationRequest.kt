package com.example.dmg.data.models

/**
 * Named device_id directly, like MobileLogoutRequest, so the JSON key matches without annotation.
 */
data class SessionValidationRequest(
    val token: String,
    val device_id: String
)
