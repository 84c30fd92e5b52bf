/*
 * Logout body carrying a session token and a device_id, serialized under those property names.
 */
package com.example.dmg.data.models

data class MobileLogoutRequest(
    val token: String,
    val device_id: String
)
