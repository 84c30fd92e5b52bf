/*
 * Lets the user enter a license key, name the device and activate it through LicenseManager, then
 * shows the stored status, expiry, last sync and offline grace times. A click on the activate
 * button runs activateLicense, which checks the key and then opens the device-name dialog. Once a
 * name is entered, performLicenseActivation calls validateAndActivateLicense. Its callback
 * restores the button, shows the result message and refreshes the displayed state. On success it
 * also opens MainActivity and closes this screen. showLicenseState runs on create, on every resume
 * and after each activation result.
 */
package com.example.dmg.ui.license

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.dmg.MainActivity
import com.example.dmg.R
import com.example.dmg.utils.LicenseManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LicenseActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any view code runs, because showLicenseState reads all of its
     * values from this manager.
     */
    private lateinit var licenseManager: LicenseManager

    private lateinit var etLicenseKey: EditText
    private lateinit var btnActivateLicense: Button
    private lateinit var tvLicenseStatus: TextView
    private lateinit var tvLicenseExpiry: TextView
    private lateinit var tvLastSync: TextView
    private lateinit var tvGraceUntil: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)

        licenseManager = LicenseManager(this)

        etLicenseKey = findViewById(R.id.etLicenseKey)
        btnActivateLicense = findViewById(R.id.btnActivateLicense)
        tvLicenseStatus = findViewById(R.id.tvLicenseStatus)
        tvLicenseExpiry = findViewById(R.id.tvLicenseExpiry)
        tvLastSync = findViewById(R.id.tvLastSync)
        tvGraceUntil = findViewById(R.id.tvGraceUntil)

        val savedKey = licenseManager.getSavedLicenseKey()
        if (savedKey.isNotBlank()) {
            etLicenseKey.setText(savedKey)
            // Moves the cursor to the end of the restored key so the user can edit it in place.
            etLicenseKey.setSelection(savedKey.length)
        }

        showLicenseState()

        btnActivateLicense.setOnClickListener {
            activateLicense()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the state each time the screen returns to the foreground, so changes made
        // while it was hidden appear.
        showLicenseState()
    }

    private fun activateLicense() {
        // The key is trimmed before the check, so a key of only spaces counts as empty, and the
        // trimmed text is what gets activated.
        val licenseKey = etLicenseKey.text.toString().trim()

        if (licenseKey.isEmpty()) {
            etLicenseKey.error = "Enter license key"
            etLicenseKey.requestFocus()
            return
        }

        showDeviceNameDialog(licenseKey)
    }

    private fun showDeviceNameDialog(licenseKey: String) {
        val input = EditText(this)
        input.hint = "e.g. Northgate Scanner 01"
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        input.setSingleLine(true)
        // These padding values are raw pixels, not density-independent units.
        input.setPadding(48, 28, 48, 28)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Name This Device")
            .setMessage(
                "Enter a unique name so you can identify this device later.\n\nExamples:\n" +
                        "• Northgate Scanner 01\n" +
                        "• Village Scanner 03\n" +
                        "• Warehouse EDA52 07"
            )
            .setView(input)
            .setNegativeButton("CANCEL", null)
            .setPositiveButton("ACTIVATE", null)
            .create()

        // The positive button is wired after showing so the dialog stays open on empty input
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

            button.setOnClickListener {
                val customDeviceName = input.text.toString().trim()

                if (customDeviceName.isBlank()) {
                    input.error = "Enter a device name"
                    input.requestFocus()
                    return@setOnClickListener
                }

                // The dialog is dismissed only after a non-blank name, so a blank entry leaves
                // both the dialog and the typed name in place.
                dialog.dismiss()
                performLicenseActivation(licenseKey, customDeviceName)
            }
        }

        dialog.show()
    }

    private fun performLicenseActivation(
        licenseKey: String,
        customDeviceName: String
    ) {
        // The button stays disabled until the callback runs, which blocks a second activation
        // while one is pending; the callback re-enables it on both success and failure.
        btnActivateLicense.isEnabled = false
        btnActivateLicense.text = "Activating..."

        licenseManager.validateAndActivateLicense(
            licenseKey,
            customDeviceName
        ) { result ->
            runOnUiThread {
                btnActivateLicense.isEnabled = true
                btnActivateLicense.text = "Activate License"

                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()

                showLicenseState()

                // When activation fails, the user stays on this screen, which now shows the
                // refreshed state.
                if (result.success) {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            }
        }
    }

    private fun showLicenseState() {
        val isUsable = licenseManager.isLicenseUsable()
        val expiryTime = licenseManager.getExpiryTime()
        val lastSyncTime = licenseManager.getLastSyncTime()
        val graceUntil = licenseManager.getGraceUntil()

        tvLicenseStatus.text = if (isUsable) {
            "✅ Status: Active"
        } else {
            "❌ Status: Not active"
        }

        // A value of zero or below means no time is stored and is shown as a dash; the same rule
        // applies to last sync and grace.
        tvLicenseExpiry.text = if (expiryTime > 0L) {
            "Expiry: ${formatDate(expiryTime)}"
        } else {
            "Expiry: -"
        }

        tvLastSync.text = if (lastSyncTime > 0L) {
            "Last sync: ${formatDate(lastSyncTime)}"
        } else {
            "Last sync: -"
        }

        tvGraceUntil.text = if (graceUntil > 0L) {
            "Offline grace until: ${formatDate(graceUntil)}"
        } else {
            "Offline grace until: -"
        }
    }

    private fun formatDate(timeInMillis: Long): String {
        // A new formatter is made on each call, using the device locale and default time zone with
        // a 12-hour clock and an AM/PM marker.
        val formatter = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
        return formatter.format(Date(timeInMillis))
    }
}
