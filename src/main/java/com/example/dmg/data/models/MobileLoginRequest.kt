/*
 * Login request body; Gson writes deviceId and deviceName under the snake_case keys device_id and
 * device_name.
 */
package com.example.dmg.data.models

import com.google.gson.annotations.SerializedName

data class MobileLoginRequest(
    val username: String,
    val password: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String
)
