/*
 * Activates and re-checks a device license held in a Firestore "licenses" document keyed by the
 * normalized license key, and keeps the outcome in SessionManager. Activation and refresh each run
 * a Firestore transaction that reads the document, checks its status and expiry, merges this
 * device's record into the registeredDevices map and writes that map back, so concurrent edits to
 * the same key are retried by Firestore rather than overwriting each other. Rejections are thrown
 * as IllegalStateException with a code as the message, then turned into user text by substring
 * matching. On success both paths store the key, expiry, an offline grace deadline and the sync
 * time. The simple getters only read those stored values back.
 */
package com.example.dmg.utils

import android.content.Context
import android.os.Build
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID

class LicenseManager(private val context: Context) {

    /**
     * Holds the persisted license session: every getter and clear call here delegates to it, and
     * refresh relies on it for the offline fallback.
     */
    private val sessionManager = SessionManager(context)

    /**
     * Lazy, so the getters and getLocalDeviceId never touch Firestore; the instance is only
     * fetched when a transaction starts.
     */
    private val firestore by lazy {
        FirebaseFirestore.getInstance()
    }

    /**
     * expiryTime is filled only on a successful activation or refresh; the "Offline mode" result
     * reports success with a null expiry.
     */
    data class LicenseResult(
        val success: Boolean,
        val message: String,
        val expiryTime: Long? = null
    )

    companion object {
        private const val LICENSE_COLLECTION = "licenses"
        private const val STATUS_ACTIVE = "ACTIVE"

        /**
         * 72 hours in milliseconds: 72 × 60 × 60 × 1000 = 259,200,000.
         */
        private const val OFFLINE_GRACE_MS = 72L * 60L * 60L * 1000L
    }

    fun isLicenseUsable(): Boolean {
        return sessionManager.isLicenseUsable()
    }

    fun getSavedLicenseKey(): String {
        return sessionManager.getLicenseKey()
    }

    fun getExpiryTime(): Long {
        return sessionManager.getLicenseExpiryTime()
    }

    fun getGraceUntil(): Long {
        return sessionManager.getLicenseGraceUntil()
    }

    fun getLastSyncTime(): Long {
        return sessionManager.getLicenseLastSyncTime()
    }

    /**
     * The returned ID is the key of this device's entry in registeredDevices, so it must stay
     * stable; a missing or blank stored value is replaced by a new random UUID, which would look
     * like a different device to the license.
     */
    fun getLocalDeviceId(): String {
        val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        val saved = prefs.getString("device_id", null)

        if (!saved.isNullOrBlank()) {
            return saved
        }

        val generated = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", generated).apply()
        return generated
    }

    fun clearLicense() {
        sessionManager.clearLicenseSession()
    }

    /**
     * The callback runs once: synchronously for blank input, otherwise from the transaction task's
     * success or failure listener. The device name is checked first, so blank name and key
     * together report "Enter a device name".
     */
    fun validateAndActivateLicense(
        rawLicenseKey: String,
        customDeviceName: String,
        callback: (LicenseResult) -> Unit
    ) {
        // The normalized key is the Firestore document ID, so " ab-12 " and "AB-12" both reach the
        // same document.
        val licenseKey = rawLicenseKey.trim().uppercase()
        val deviceName = customDeviceName.trim()

        if (deviceName.isBlank()) {
            callback(LicenseResult(false, "Enter a device name"))
            return
        }

        if (licenseKey.isBlank()) {
            callback(LicenseResult(false, "Enter license key"))
            return
        }

        val deviceId = getLocalDeviceId()
        // Captured once, so the expiry check, the stored timestamps and the later grace
        // calculation all use the same instant, even if Firestore reruns the transaction body.
        val now = System.currentTimeMillis()
        val docRef = firestore.collection(LICENSE_COLLECTION).document(licenseKey)

        // The body may run more than once and must read before it writes; any exception thrown
        // inside aborts without writing and fails the task with that exception.
        firestore.runTransaction { transaction ->
            val snapshot = transaction.get(docRef)

            if (!snapshot.exists()) {
                throw IllegalStateException("INVALID_LICENSE")
            }

            // Missing fields decide the outcome: no status gives "" and fails the ACTIVE check, no
            // expiryTime gives 0 and counts as expired, and no maxDevices allows 1 device.
            val licenseStatus = snapshot.getString("status")?.trim()?.uppercase() ?: ""
            val expiryTime = snapshot.getLong("expiryTime") ?: 0L
            val maxDevices = snapshot.getLong("maxDevices")?.toInt() ?: 1

            if (licenseStatus != STATUS_ACTIVE) {
                throw IllegalStateException("LICENSE_NOT_ACTIVE")
            }

            if (expiryTime <= now) {
                throw IllegalStateException("LICENSE_EXPIRED")
            }

            if (maxDevices <= 0) {
                throw IllegalStateException("NO_DEVICE_SLOTS")
            }

            // A registeredDevices field that is absent or not a map is treated as an empty map.
            val registeredDevices = snapshot.get("registeredDevices") as? Map<String, Any?> ?: emptyMap()
            val fallbackDeviceId = snapshot.getString("deviceId")?.trim().orEmpty()

            val safeDevices = registeredDevices.toMutableMap()

            // Carry the document's top-level deviceId over into registeredDevices
            if (fallbackDeviceId.isNotBlank() && !safeDevices.containsKey(fallbackDeviceId)) {
                // This synthesized entry has status ACTIVE, so it takes a slot in the count below;
                // it is only saved if the transaction reaches a write.
                safeDevices[fallbackDeviceId] = mapOf(
                    "deviceId" to fallbackDeviceId,
                    "status" to STATUS_ACTIVE,
                    "activatedAt" to now,
                    "lastValidatedAt" to now
                )
            }

            // A device that already has an entry is updated in place and never reaches the slot
            // check, so re-activating the same installation does not need a free slot.
            val existingDevice = safeDevices[deviceId]

            if (existingDevice != null) {
                // If the stored entry is not a map, the rebuilt record starts empty; otherwise
                // fields not set here, such as activatedAt, are kept.
                val existingMap = existingDevice as? Map<String, Any?> ?: emptyMap()
                val mutableExisting = existingMap.toMutableMap()

                mutableExisting["deviceId"] = deviceId
                mutableExisting["customName"] = deviceName
                mutableExisting["manufacturer"] = Build.MANUFACTURER
                mutableExisting["model"] = Build.MODEL
                mutableExisting["androidVersion"] = Build.VERSION.RELEASE
                mutableExisting["sdkVersion"] = Build.VERSION.SDK_INT
                mutableExisting["status"] = STATUS_ACTIVE
                mutableExisting["lastValidatedAt"] = now

                safeDevices[deviceId] = mutableExisting

                // Replaces the whole registeredDevices field with the merged map, which may
                // include the carried-over entry.
                transaction.update(
                    docRef,
                    mapOf(
                        "licenseKey" to licenseKey,
                        "registeredDevices" to safeDevices,
                        "lastValidatedAt" to now
                    )
                )

                // The expiry becomes the transaction's result and is handed to the success
                // listener.
                return@runTransaction expiryTime
            }

            // Only entries whose status reads ACTIVE, ignoring case and spaces, are counted; with
            // maxDevices 2, one ACTIVE and one DISABLED entry give 1, so a new device is still
            // accepted.
            val activeCount = safeDevices.count { entry ->
                val value = entry.value as? Map<*, *>
                value?.get("status")?.toString()?.trim()?.uppercase() == STATUS_ACTIVE
            }

            if (activeCount >= maxDevices) {
                throw IllegalStateException("DEVICE_LIMIT_REACHED")
            }

            // Blank build values are stored as "Unknown" for a new record, whereas the
            // existing-device path stores them as they are.
            val newDeviceRecord = mapOf(
                "deviceId" to deviceId,
                "customName" to deviceName,
                "manufacturer" to Build.MANUFACTURER.trim().ifBlank { "Unknown" },
                "model" to Build.MODEL.trim().ifBlank { "Unknown" },
                "androidVersion" to Build.VERSION.RELEASE.trim().ifBlank { "Unknown" },
                "sdkVersion" to Build.VERSION.SDK_INT,
                "status" to STATUS_ACTIVE,
                "activatedAt" to now,
                "lastValidatedAt" to now
            )

            safeDevices[deviceId] = newDeviceRecord

            transaction.update(
                docRef,
                mapOf(
                    "licenseKey" to licenseKey,
                    "registeredDevices" to safeDevices,
                    "lastValidatedAt" to now
                )
            )

            expiryTime
        }.addOnSuccessListener { expiryTime ->
            saveSuccessfulLicenseSession(
                licenseKey = licenseKey,
                expiryTime = expiryTime,
                now = now
            )

            // The session is saved before the callback, so a caller checking isLicenseUsable
            // inside the callback sees the new state.
            callback(
                LicenseResult(
                    success = true,
                    message = "License activated successfully",
                    expiryTime = expiryTime
                )
            )
        }.addOnFailureListener { error ->
            callback(LicenseResult(false, mapLicenseError(error)))
        }
    }

    /**
     * Only re-validates a device that already has an entry; it never registers this device and
     * never checks maxDevices.
     */
    fun refreshSavedLicense(callback: (LicenseResult) -> Unit) {
        // Normalized the same way as during activation, so the stored key maps to the same
        // document ID.
        val licenseKey = sessionManager.getLicenseKey().trim().uppercase()

        if (licenseKey.isBlank()) {
            callback(LicenseResult(false, "No saved license"))
            return
        }

        val deviceId = getLocalDeviceId()
        val now = System.currentTimeMillis()
        val docRef = firestore.collection(LICENSE_COLLECTION).document(licenseKey)

        firestore.runTransaction { transaction ->
            val snapshot = transaction.get(docRef)

            if (!snapshot.exists()) {
                throw IllegalStateException("INVALID_LICENSE")
            }

            val licenseStatus = snapshot.getString("status")?.trim()?.uppercase() ?: ""
            val expiryTime = snapshot.getLong("expiryTime") ?: 0L

            if (licenseStatus != STATUS_ACTIVE) {
                throw IllegalStateException("LICENSE_NOT_ACTIVE")
            }

            if (expiryTime <= now) {
                throw IllegalStateException("LICENSE_EXPIRED")
            }

            val registeredDevices = snapshot.get("registeredDevices") as? Map<String, Any?> ?: emptyMap()
            val fallbackDeviceId = snapshot.getString("deviceId")?.trim().orEmpty()
            val safeDevices = registeredDevices.toMutableMap()

            // Carry the document's top-level deviceId over into registeredDevices
            if (fallbackDeviceId.isNotBlank() && !safeDevices.containsKey(fallbackDeviceId)) {
                safeDevices[fallbackDeviceId] = mapOf(
                    "deviceId" to fallbackDeviceId,
                    "status" to STATUS_ACTIVE,
                    "activatedAt" to now,
                    "lastValidatedAt" to now
                )
            }

            // A missing entry, or one that is not a map, counts as not registered.
            val currentDevice = safeDevices[deviceId] as? Map<String, Any?>
            if (currentDevice == null) {
                throw IllegalStateException("DEVICE_NOT_REGISTERED")
            }

            val deviceStatus = currentDevice["status"]?.toString()?.trim()?.uppercase() ?: ""
            if (deviceStatus != STATUS_ACTIVE) {
                throw IllegalStateException("DEVICE_NOT_ACTIVE")
            }

            // Only lastValidatedAt changes on the device record; the document's licenseKey field
            // is not written on refresh.
            val mutableDevice = currentDevice.toMutableMap()
            mutableDevice["lastValidatedAt"] = now
            safeDevices[deviceId] = mutableDevice

            transaction.update(
                docRef,
                mapOf(
                    "registeredDevices" to safeDevices,
                    "lastValidatedAt" to now
                )
            )

            expiryTime
        }.addOnSuccessListener { expiryTime ->
            saveSuccessfulLicenseSession(
                licenseKey = licenseKey,
                expiryTime = expiryTime,
                now = now
            )

            callback(
                LicenseResult(
                    success = true,
                    message = "License refreshed",
                    expiryTime = expiryTime
                )
            )
        }.addOnFailureListener { error ->
            val message = error.message.orEmpty()

            // Each license-level or device-level rejection clears the local session; any other
            // failure, such as a network error, falls through to the offline check.
            when {
                message.contains("LICENSE_EXPIRED") -> {
                    sessionManager.clearLicenseSession()
                    callback(LicenseResult(false, "License expired"))
                }

                message.contains("DEVICE_NOT_REGISTERED") -> {
                    sessionManager.clearLicenseSession()
                    callback(LicenseResult(false, "This device has been removed from the license"))
                }

                message.contains("DEVICE_NOT_ACTIVE") -> {
                    sessionManager.clearLicenseSession()
                    callback(LicenseResult(false, "This device is disabled"))
                }

                message.contains("LICENSE_NOT_ACTIVE") -> {
                    sessionManager.clearLicenseSession()
                    callback(LicenseResult(false, "License is not active"))
                }

                message.contains("INVALID_LICENSE") -> {
                    sessionManager.clearLicenseSession()
                    callback(LicenseResult(false, "Invalid license"))
                }

                // The local session is left unchanged, so lastSyncTime keeps its old value while
                // the result reports success.
                sessionManager.isLicenseUsable() -> {
                    callback(LicenseResult(true, "Offline mode"))
                }

                else -> {
                    callback(LicenseResult(false, "System sync error"))
                }
            }
        }
    }

    /**
     * graceUntil is capped at the license expiry: with now at 0 and expiry at 100 h it is 72 h,
     * and with expiry at 10 h it is 10 h.
     */
    private fun saveSuccessfulLicenseSession(
        licenseKey: String,
        expiryTime: Long,
        now: Long
    ) {
        val graceUntil = minOf(expiryTime, now + OFFLINE_GRACE_MS)

        sessionManager.saveLicenseSession(
            licenseKey = licenseKey,
            isActivated = true,
            expiryTime = expiryTime,
            graceUntil = graceUntil,
            lastSyncTime = now
        )
    }

    /**
     * Codes are matched as substrings of the exception message; anything without a known code,
     * including Firestore or network errors, becomes "System sync error".
     */
    private fun mapLicenseError(error: Exception): String {
        val message = error.message.orEmpty()

        return when {
            message.contains("INVALID_LICENSE") -> "Invalid license"
            message.contains("LICENSE_NOT_ACTIVE") -> "License is not active"
            message.contains("LICENSE_EXPIRED") -> "License expired"
            message.contains("NO_DEVICE_SLOTS") -> "No device slots available"
            message.contains("DEVICE_LIMIT_REACHED") -> "Maximum device limit reached"
            message.contains("DEVICE_NOT_REGISTERED") -> "This device is not registered"
            message.contains("DEVICE_NOT_ACTIVE") -> "This device is disabled"
            else -> "System sync error"
        }
    }
}
