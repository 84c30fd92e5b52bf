/*
 * Holds three independent groups of state in one private preferences file. The first is the
 * logged-in user's session, with its expiry and offline grace times and a salted password hash.
 * The second is a license's activation and time limits, and the third is the current stocktake
 * store, bin and master URI. Each group has a save method that writes its keys in one editor,
 * getters that fall back to an empty string, 0 or false, and a clear method that removes only that
 * group's keys. The validity checks compare stored times with System.currentTimeMillis() on each
 * call, so a session or license stops being usable without any write.
 */
package com.example.dmg.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class SessionManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("stockease_session", Context.MODE_PRIVATE)

    /**
     * Writes every user key in one editor batch through apply, which updates memory at once and
     * persists in the background; the offline password hash is saved separately by
     * saveOfflinePassword.
     */
    fun saveLoginSession(
        userId: Int,
        username: String,
        fullName: String,
        role: String,
        allowedStores: List<String>,
        sessionToken: String,
        issuedAt: Long,
        expiresAt: Long,
        offlineGraceUntil: Long,
        lastVerifiedAt: Long = System.currentTimeMillis()
    ) {
        prefs.edit()
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .putInt(KEY_USER_ID, userId)
            .putString(KEY_USERNAME, username)
            .putString(KEY_FULL_NAME, fullName)
            .putString(KEY_USER_ROLE, role)
            .putStringSet(KEY_ALLOWED_STORES, allowedStores.toSet())
            .putString(KEY_SESSION_TOKEN, sessionToken)
            .putLong(KEY_SESSION_ISSUED_AT, issuedAt)
            .putLong(KEY_SESSION_EXPIRES_AT, expiresAt)
            .putLong(KEY_USER_LAST_VERIFIED_AT, lastVerifiedAt)
            .putLong(KEY_USER_OFFLINE_GRACE_UNTIL, offlineGraceUntil)
            .apply()
    }

    fun isLoggedIn(): Boolean {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    }

    fun getUserId(): Int {
        // Returns 0 when nothing is stored, and hasCachedUserSession treats 0 as no user.
        return prefs.getInt(KEY_USER_ID, 0)
    }

    fun getUsername(): String {
        return prefs.getString(KEY_USERNAME, "") ?: ""
    }

    fun getFullName(): String {
        return prefs.getString(KEY_FULL_NAME, "") ?: ""
    }

    fun getUserRole(): String {
        return prefs.getString(KEY_USER_ROLE, "") ?: ""
    }

    fun getAllowedStores(): List<String> {
        // Sorted so callers see a stable order: a stored {"B","A"} reads as ["A","B"].
        return prefs.getStringSet(KEY_ALLOWED_STORES, emptySet())
            ?.toList()
            ?.sorted()
            ?: emptyList()
    }

    fun getSessionToken(): String {
        return prefs.getString(KEY_SESSION_TOKEN, "") ?: ""
    }

    fun getSessionIssuedAt(): Long {
        return prefs.getLong(KEY_SESSION_ISSUED_AT, 0L)
    }

    fun getSessionExpiresAt(): Long {
        return prefs.getLong(KEY_SESSION_EXPIRES_AT, 0L)
    }

    fun getUserLastVerifiedAt(): Long {
        return prefs.getLong(KEY_USER_LAST_VERIFIED_AT, 0L)
    }

    fun getUserOfflineGraceUntil(): Long {
        return prefs.getLong(KEY_USER_OFFLINE_GRACE_UNTIL, 0L)
    }

    fun hasCachedUserSession(): Boolean {
        // True only if the flag is set and a positive user id, a username and a token were all
        // stored; every session time check below starts from this.
        return isLoggedIn() &&
                getUserId() > 0 &&
                getUsername().isNotBlank() &&
                getSessionToken().isNotBlank()
    }

    fun isServerSessionUnexpired(): Boolean {
        if (!hasCachedUserSession()) return false

        val expiresAt = getSessionExpiresAt()

        // A missing or non-positive expiry counts as expired rather than as never expiring.
        if (expiresAt <= 0L) return false

        // The expiry millisecond itself still counts as valid.
        return System.currentTimeMillis() <= expiresAt
    }

    fun isOfflineUserSessionUsable(): Boolean {
        if (!hasCachedUserSession()) return false

        val now = System.currentTimeMillis()

        val expiresAt = getSessionExpiresAt()
        val offlineGraceUntil = getUserOfflineGraceUntil()

        if (expiresAt <= 0L) return false
        if (offlineGraceUntil <= 0L) return false

        // Both limits must hold: with expiresAt 1000 and offlineGraceUntil 800, now 700 passes and
        // now 900 fails.
        if (now > expiresAt) return false
        if (now > offlineGraceUntil) return false

        return true
    }

    fun updateUserVerification(
        lastVerifiedAt: Long,
        offlineGraceUntil: Long
    ) {
        // Refreshes only the verification and grace times; token and expiry stay as saved.
        prefs.edit()
            .putLong(KEY_USER_LAST_VERIFIED_AT, lastVerifiedAt)
            .putLong(KEY_USER_OFFLINE_GRACE_UNTIL, offlineGraceUntil)
            .apply()
    }

    /**
     * Keeps a salted hash of the password from the last HQ login, never the password itself, so
     * an offline login can be checked against the cached user.
     */
    fun saveOfflinePassword(password: String) {
        // A fresh 16-byte random salt on each save means the same password gives a different
        // stored hash each time; the salt is kept in Base64 next to the hash.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs.edit()
            .putString(KEY_OFFLINE_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_OFFLINE_HASH, hashPassword(password, salt))
            .apply()
    }

    fun matchesCachedUser(username: String, password: String): Boolean {
        // Without a saved salt and hash, whether never saved or removed by clearLoginSession, no
        // offline login matches.
        val salt = prefs.getString(KEY_OFFLINE_SALT, null) ?: return false
        val hash = prefs.getString(KEY_OFFLINE_HASH, null) ?: return false
        val entered = hashPassword(password, Base64.decode(salt, Base64.NO_WRAP))
        // The username comparison ignores case, and MessageDigest.isEqual compares the hashes in a
        // time that does not depend on where they differ.
        return username.equals(getUsername(), ignoreCase = true) &&
                MessageDigest.isEqual(hash.toByteArray(), entered.toByteArray())
    }

    private fun hashPassword(password: String, salt: ByteArray): String {
        // PBKDF2 with HMAC-SHA256, 10000 iterations and a 256-bit key, encoded in Base64 without
        // line breaks so it matches the stored string.
        val spec = PBEKeySpec(password.toCharArray(), salt, 10000, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
        return Base64.encodeToString(key.encoded, Base64.NO_WRAP)
    }

    fun clearLoginSession() {
        // Also removes the offline salt and hash, so matchesCachedUser returns false until
        // saveOfflinePassword runs again; license and stocktake keys stay.
        prefs.edit()
            .remove(KEY_IS_LOGGED_IN)
            .remove(KEY_USER_ID)
            .remove(KEY_USERNAME)
            .remove(KEY_FULL_NAME)
            .remove(KEY_USER_ROLE)
            .remove(KEY_ALLOWED_STORES)
            .remove(KEY_SESSION_TOKEN)
            .remove(KEY_SESSION_ISSUED_AT)
            .remove(KEY_SESSION_EXPIRES_AT)
            .remove(KEY_USER_LAST_VERIFIED_AT)
            .remove(KEY_USER_OFFLINE_GRACE_UNTIL)
            .remove(KEY_OFFLINE_SALT)
            .remove(KEY_OFFLINE_HASH)
            .apply()
    }

    fun saveLicenseSession(
        licenseKey: String,
        isActivated: Boolean,
        expiryTime: Long,
        graceUntil: Long,
        lastSyncTime: Long
    ) {
        prefs.edit()
            .putString(KEY_LICENSE_KEY, licenseKey)
            .putBoolean(KEY_LICENSE_ACTIVE, isActivated)
            .putLong(KEY_LICENSE_EXPIRY_TIME, expiryTime)
            .putLong(KEY_LICENSE_GRACE_UNTIL, graceUntil)
            .putLong(KEY_LICENSE_LAST_SYNC, lastSyncTime)
            .apply()
    }

    fun isLicenseActivated(): Boolean {
        return prefs.getBoolean(KEY_LICENSE_ACTIVE, false)
    }

    fun getLicenseKey(): String {
        return prefs.getString(KEY_LICENSE_KEY, "") ?: ""
    }

    fun getLicenseExpiryTime(): Long {
        return prefs.getLong(KEY_LICENSE_EXPIRY_TIME, 0L)
    }

    fun getLicenseGraceUntil(): Long {
        return prefs.getLong(KEY_LICENSE_GRACE_UNTIL, 0L)
    }

    fun getLicenseLastSyncTime(): Long {
        return prefs.getLong(KEY_LICENSE_LAST_SYNC, 0L)
    }

    fun isLicenseUsable(): Boolean {
        if (!isLicenseActivated()) return false

        val now = System.currentTimeMillis()

        val expiryTime = getLicenseExpiryTime()
        val graceUntil = getLicenseGraceUntil()

        // A graceUntil left at 0 fails the grace check at any current time; with expiry 5000 and
        // grace 4000, now 4500 is rejected.
        if (expiryTime <= 0L) return false
        if (now > expiryTime) return false
        if (now > graceUntil) return false

        return true
    }

    fun clearLicenseSession() {
        // Removes only the license keys; user and stocktake state stay.
        prefs.edit()
            .remove(KEY_LICENSE_KEY)
            .remove(KEY_LICENSE_ACTIVE)
            .remove(KEY_LICENSE_EXPIRY_TIME)
            .remove(KEY_LICENSE_GRACE_UNTIL)
            .remove(KEY_LICENSE_LAST_SYNC)
            .apply()
    }

    fun saveStocktakeStore(store: String) {
        prefs.edit().putString(KEY_STOCKTAKE_STORE, store).apply()
    }

    fun getStocktakeStore(): String {
        return prefs.getString(KEY_STOCKTAKE_STORE, "") ?: ""
    }

    fun saveCurrentBin(bin: String) {
        prefs.edit().putString(KEY_STOCKTAKE_BIN, bin).apply()
    }

    fun getCurrentBin(): String {
        return prefs.getString(KEY_STOCKTAKE_BIN, "") ?: ""
    }

    fun saveMasterUri(uri: String) {
        prefs.edit().putString(KEY_STOCKTAKE_MASTER_URI, uri).apply()
    }

    fun getMasterUri(): String {
        return prefs.getString(KEY_STOCKTAKE_MASTER_URI, "") ?: ""
    }

    fun hasActiveStocktakeSession(): Boolean {
        // All three values must be non-blank, so saving only a store and a bin is not an active
        // session.
        return getStocktakeStore().isNotBlank() &&
                getCurrentBin().isNotBlank() &&
                getMasterUri().isNotBlank()
    }

    fun clearStocktakeSession() {
        prefs.edit()
            .remove(KEY_STOCKTAKE_STORE)
            .remove(KEY_STOCKTAKE_BIN)
            .remove(KEY_STOCKTAKE_MASTER_URI)
            .apply()
    }

    /**
     * Preference key names; renaming one leaves values stored under the old name unread.
     */
    companion object {
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_FULL_NAME = "full_name"
        private const val KEY_USER_ROLE = "user_role"
        private const val KEY_ALLOWED_STORES = "allowed_stores"

        private const val KEY_SESSION_TOKEN = "session_token"
        private const val KEY_SESSION_ISSUED_AT = "session_issued_at"
        private const val KEY_SESSION_EXPIRES_AT = "session_expires_at"

        private const val KEY_USER_LAST_VERIFIED_AT = "user_last_verified_at"
        private const val KEY_USER_OFFLINE_GRACE_UNTIL = "user_offline_grace_until"
        private const val KEY_OFFLINE_SALT = "offline_password_salt"
        private const val KEY_OFFLINE_HASH = "offline_password_hash"

        private const val KEY_LICENSE_KEY = "license_key"
        private const val KEY_LICENSE_ACTIVE = "license_active"
        private const val KEY_LICENSE_EXPIRY_TIME = "license_expiry_time"
        private const val KEY_LICENSE_GRACE_UNTIL = "license_grace_until"
        private const val KEY_LICENSE_LAST_SYNC = "license_last_sync"

        private const val KEY_STOCKTAKE_STORE = "stocktake_store"
        private const val KEY_STOCKTAKE_BIN = "stocktake_bin"
        private const val KEY_STOCKTAKE_MASTER_URI = "stocktake_master_uri"
    }
}
