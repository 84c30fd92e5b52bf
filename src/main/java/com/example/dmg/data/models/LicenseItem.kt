/*
 * Holds one license record; every field has a default, so a no-argument constructor exists.
 */
package com.example.dmg.data.models

data class LicenseItem(
    val licenseKey: String = "",
    val status: String = "",
    val companyName: String = "",
    val plan: String = "",
    val expiryTime: Long = 0L,
    val deviceId: String = "",
    val maxDevices: Int = 1
)
