/*
 * Signs a user in against the HQ mobile auth endpoint and stores the returned session before
 * opening MainActivity. onCreate binds the views and then wires the setup steps. The login button
 * calls performOnlineLogin, which runs the network call in lifecycleScope, validates the response
 * and the session times, and saves the session, offline password and remembered username. An
 * IOException instead goes to handleHqUnavailable, which uses the cached session only if
 * SessionManager accepts it. setLoading is switched on before each attempt and switched off by
 * showLoginError or openMainActivity, so every exit path re-enables the button.
 */
package com.example.dmg

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.dmg.api.NexusApiClient
import com.example.dmg.data.models.MobileLoginRequest
import com.example.dmg.ui.admin.AdminLicenseActivity
import com.example.dmg.utils.SessionManager
import java.io.IOException
import java.time.OffsetDateTime
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var cbRememberMe: CheckBox
    private lateinit var tvTogglePassword: TextView
    private lateinit var loadingLayout: LinearLayout

    /**
     * Tracks whether the password is shown in clear text; the toggle flips it and uses it to pick
     * the next input type.
     */
    private var isPasswordVisible = false

    /**
     * Assigned in onCreate before any listener is attached, so the login handlers always see it
     * initialised.
     */
    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        sessionManager = SessionManager(this)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        cbRememberMe = findViewById(R.id.cbRememberMe)
        tvTogglePassword = findViewById(R.id.tvTogglePassword)
        loadingLayout = findViewById(R.id.loadingLayout)

        // These run after the views above are bound, because each one reads or attaches listeners
        // to those lateinit fields.
        setupRememberedUsername()
        setupPasswordToggle()
        setupLoginButton()
        setupHiddenAdminAccess()
    }

    /**
     * Only remembers the username.
     * Any previously saved password is removed.
     */
    private fun setupRememberedUsername() {
        val prefs = getSharedPreferences("login_pref", MODE_PRIVATE)

        val rememberMe = prefs.getBoolean("remember_me", false)

        if (rememberMe) {
            // The empty default leaves the field blank if the username key is missing while the
            // box is still checked.
            etUsername.setText(prefs.getString("username", ""))
            cbRememberMe.isChecked = true
        }

        prefs.edit()
            .remove("password")
            .apply()
    }

    private fun setupPasswordToggle() {
        tvTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible

            if (isPasswordVisible) {
                etPassword.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                tvTogglePassword.text = "🙈"
            } else {
                etPassword.inputType =
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                tvTogglePassword.text = "👁️"
            }

            // Puts the cursor back at the end after the input type changes; for an 8-character
            // password the selection becomes index 8.
            etPassword.setSelection(etPassword.text.length)
        }
    }

    private fun setupLoginButton() {
        // Any editor action on the password field, such as the keyboard's done key, goes through
        // the same click path; returning true marks the action handled.
        etPassword.setOnEditorActionListener { _, _, _ ->
            btnLogin.performClick()
            true
        }

        btnLogin.setOnClickListener {
            val username = etUsername.text.toString().trim()
            // Only the username is trimmed, so spaces around a password are sent as typed, though
            // a password made only of spaces still fails the isBlank check.
            val password = etPassword.text.toString()

            if (username.isBlank() || password.isBlank()) {
                Toast.makeText(this, "Enter username and password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            performOnlineLogin(username, password)
        }
    }

    private fun performOnlineLogin(username: String, password: String) {
        // Disables the button before launching so repeated taps cannot start a second request
        // while one is in flight.
        setLoading(true)

        lifecycleScope.launch {
            try {
                val stockEaseDeviceId = getStockEaseDeviceId()
                val deviceName = getDeviceName()

                val response = NexusApiClient.mobileAuthApi.login(
                    MobileLoginRequest(
                        username = username,
                        password = password,
                        deviceId = stockEaseDeviceId,
                        deviceName = deviceName
                    )
                )

                if (!response.isSuccessful) {
                    // Maps the HTTP status to a message; a 500, for example, falls through to the
                    // generic else text.
                    val message = when (response.code()) {
                        401 -> "Invalid username or password."
                        403 -> "This mobile account is not active."
                        422 -> "Please check your login details."
                        else -> "HQ login failed. Please try again."
                    }

                    showLoginError(message)
                    return@launch
                }

                val body = response.body()
                val user = body?.user
                val session = body?.session

                // A 2xx reply can still refuse the login: a null body, success=false, or a missing
                // user or session shows the server message when one is present.
                if (body == null || !body.success || user == null || session == null) {
                    showLoginError(body?.message ?: "Login failed.")
                    return@launch
                }

                val issuedAtMillis = parseServerTime(session.issuedAt)
                val expiresAtMillis = parseServerTime(session.expiresAt)
                val offlineGraceUntilMillis = parseServerTime(session.offlineGraceUntil)

                // parseServerTime returns 0 when parsing fails, so a value of zero or less means
                // one of the three timestamps was malformed or not after the epoch.
                if (
                    issuedAtMillis <= 0L ||
                    expiresAtMillis <= 0L ||
                    offlineGraceUntilMillis <= 0L
                ) {
                    showLoginError("Invalid session time received from HQ.")
                    return@launch
                }

                // lastVerifiedAt is the local clock at the moment the HQ reply was accepted, not a
                // server time.
                sessionManager.saveLoginSession(
                    userId = user.id,
                    username = user.username,
                    fullName = user.fullName,
                    role = user.role,
                    allowedStores = user.stores,
                    sessionToken = session.token,
                    issuedAt = issuedAtMillis,
                    expiresAt = expiresAtMillis,
                    offlineGraceUntil = offlineGraceUntilMillis,
                    lastVerifiedAt = System.currentTimeMillis()
                )
                // Kept in SessionManager alongside the session; the offline path later passes the
                // typed credentials to matchesCachedUser.
                sessionManager.saveOfflinePassword(password)

                saveRememberedUsername(username)

                Toast.makeText(this@LoginActivity, "Welcome ${user.fullName}", Toast.LENGTH_SHORT).show()
                openMainActivity()

            } catch (e: IOException) {
                // This catch must stay ahead of the general Exception one, because IOException is
                // a subclass and would otherwise never reach the offline fallback.
                handleHqUnavailable(username, password)
            } catch (e: Exception) {
                // Every other failure, including errors thrown while saving the session, reports
                // its message and re-enables the button.
                showLoginError(e.message ?: "Unexpected login error.")
            }
        }
    }

    private fun handleHqUnavailable(username: String, password: String) {
        // Both checks must pass, so a usable cached session still shows the error if the typed
        // credentials do not match the cached user.
        if (sessionManager.isOfflineUserSessionUsable() && sessionManager.matchesCachedUser(username, password)) {
            Toast.makeText(
                this,
                "HQ unavailable. Continuing with cached verified session.",
                Toast.LENGTH_LONG
            ).show()

            openMainActivity()
        } else {
            showLoginError("Cannot reach HQ and no valid offline session is available.")
        }
    }

    private fun saveRememberedUsername(username: String) {
        val prefs = getSharedPreferences("login_pref", MODE_PRIVATE)

        val editor = prefs.edit()

        // An unchecked box clears both keys, so the next time the screen opens the username field
        // is empty.
        if (cbRememberMe.isChecked) {
            editor.putBoolean("remember_me", true)
            editor.putString("username", username)
        } else {
            editor.remove("remember_me")
            editor.remove("username")
        }

        // Also drops the password key on every successful login, matching the cleanup done when
        // the screen opens.
        editor.remove("password")
        editor.apply()
    }

    private fun getStockEaseDeviceId(): String {
        // Falls back to a fixed placeholder when ANDROID_ID is null, so the request always carries
        // a device id.
        return Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "UNKNOWN-DEVICE"
    }

    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER?.trim() ?: ""
        val model = Build.MODEL?.trim() ?: ""

        return when {
            manufacturer.isBlank() && model.isBlank() -> "Android Device"
            // Avoids repeating the brand: manufacturer "Acme" with model "ACME X1" gives "ACME
            // X1", while manufacturer "Acme" with model "X1" gives "Acme X1".
            model.startsWith(manufacturer, ignoreCase = true) -> model
            else -> "$manufacturer $model".trim()
        }
    }

    private fun parseServerTime(value: String): Long {
        return try {
            // Expects an ISO-8601 timestamp with an offset, and any parse error returns 0, which
            // performOnlineLogin rejects.
            OffsetDateTime.parse(value).toInstant().toEpochMilli()
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Sets the overlay, the button's enabled state and its label together, so the spinner never
     * shows while the button is still active.
     */
    private fun setLoading(loading: Boolean) {
        loadingLayout.visibility = if (loading) View.VISIBLE else View.GONE
        btnLogin.isEnabled = !loading
        btnLogin.text = if (loading) "Signing in..." else "Login"
    }

    private fun showLoginError(message: String) {
        setLoading(false)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun openMainActivity() {
        setLoading(false)

        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes this and earlier activities from the task, so pressing
        // back in MainActivity does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    // Five taps on the footer open the admin PIN dialog.
    private fun setupHiddenAdminAccess() {
        val tvFooterAdmin = findViewById<TextView>(R.id.tvFooterAdmin)

        // The counter lives in the listener's closure, so it persists across taps and resets only
        // when the dialog opens, not after a delay.
        var tapCount = 0

        tvFooterAdmin.setOnClickListener {
            tapCount++

            if (tapCount >= 5) {
                tapCount = 0
                showAdminPinDialog()
            }
        }
    }

    private fun showAdminPinDialog() {
        val etPin = EditText(this).apply {
            hint = "Enter Admin PIN"
            // The numeric password variation masks the digits and brings up a number keypad.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }

        AlertDialog.Builder(this)
            .setTitle("Admin Access")
            .setMessage("Enter PIN to continue")
            .setView(etPin)
            .setPositiveButton("Continue") { dialog, _ ->
                val pin = etPin.text.toString().trim()

                // The trimmed input is compared with a fixed literal; a match opens
                // AdminLicenseActivity, and anything else shows a toast.
                if (pin == "1234") {
                    startActivity(
                        Intent(this, AdminLicenseActivity::class.java)
                    )
                } else {
                    Toast.makeText(this, "Invalid PIN", Toast.LENGTH_SHORT).show()
                }

                // The dialog closes on both outcomes, so retrying after a wrong PIN takes five
                // more footer taps.
                dialog.dismiss()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }
}
