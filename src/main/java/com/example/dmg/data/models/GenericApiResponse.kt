/*
 * Carries a success flag and a message, which Gson reads from the same-named JSON keys.
 */
package com.example.dmg.data.models

import com.google.gson.annotations.SerializedName

data class GenericApiResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String
)
