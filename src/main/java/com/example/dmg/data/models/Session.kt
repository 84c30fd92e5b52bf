/*
 * Session timing without a token: expiry, verification and offline-grace times as strings read
 * from snake_case keys.
 */
package com.example.dmg.data.models

import com.google.gson.annotations.SerializedName

data class Session(
    @SerializedName("expires_at") val expiresAt: String,
    @SerializedName("verified_at") val verifiedAt: String,
    @SerializedName("offline_grace_until") val offlineGraceUntil: String
)
