/*
 * User in the login reply; fullName maps from full_name, and stores has an empty-list default.
 */
package com.example.dmg.data.models

import com.google.gson.annotations.SerializedName

data class MobileUser(
    val id: Int,
    val username: String,
    @SerializedName("full_name") val fullName: String,
    val role: String,
    val stores: List<String> = emptyList()
)
