/*
 * Session in the login reply: a token plus issue, expiry and offline-grace times, kept as strings
 * and read from snake_case keys.
 */
package com.example.dmg.data.models

import com.google.gson.annotations.SerializedName

data class MobileSession(
    val token: String,
    @SerializedName("issued_at") val issuedAt: String,
    @SerializedName("expires_at") val expiresAt: String,
    @SerializedName("offline_grace_until") val offlineGraceUntil: String
)
