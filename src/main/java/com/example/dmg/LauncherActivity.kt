/*
 * Starts the app by checking for updates, then routes to the login, main or license screen.
 * UpdateChecker.check gets three callbacks, for an available update, no update and an error, and
 * each posts its work with runOnUiThread so dialogs and activity starts happen on the UI thread.
 * Every path ends in continueExistingFlow, directly or through a dialog's Continue button.
 */
package com.example.dmg

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.dmg.ui.license.LicenseActivity
import com.example.dmg.updater.UpdateChecker
import com.example.dmg.updater.UpdateInfo
import com.example.dmg.utils.LicenseManager
import com.example.dmg.utils.SessionManager

class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Toast.makeText(this, "StockEase Launcher Started", Toast.LENGTH_LONG).show()

        checkForUpdates()
    }

    private fun checkForUpdates() {
        UpdateChecker.check(
            this,
            { update ->
                runOnUiThread {
                    showUpdateMessage(update)
                }
            },
            {
                runOnUiThread {
                    continueExistingFlow()
                }
            },
            { errorMessage ->
                runOnUiThread {
                    // Not cancelable, so Continue is the only way out and a failed check still
                    // lets startup go on.
                    AlertDialog.Builder(this)
                        .setTitle("StockEase Update Check")
                        .setMessage(errorMessage)
                        .setPositiveButton("Continue") { _, _ ->
                            continueExistingFlow()
                        }
                        .setCancelable(false)
                        .show()
                }
            }
        )
    }

    /**
     * Only shows version_name; Continue takes the same path as when no update is found.
     */
    private fun showUpdateMessage(update: UpdateInfo) {
        AlertDialog.Builder(this)
            .setTitle("StockEase Update Available")
            .setMessage(
                "Version ${update.version_name} is available.\n\n" +
                    "The update process will be configured next."
            )
            .setPositiveButton("Continue") { _, _ ->
                continueExistingFlow()
            }
            .setCancelable(false)
            .show()
    }

    private fun continueExistingFlow() {
        val sessionManager = SessionManager(this)
        val licenseManager = LicenseManager(this)

        // Login is checked first, so the license matters only for a logged-in session; a logged-in
        // user without a usable license goes to LicenseActivity.
        when {
            !sessionManager.isLoggedIn() -> {
                startActivity(Intent(this, LoginActivity::class.java))
            }
            licenseManager.isLicenseUsable() -> {
                startActivity(Intent(this, MainActivity::class.java))
            }
            else -> {
                startActivity(Intent(this, LicenseActivity::class.java))
            }
        }

        // The launcher finishes right after starting the next screen, so it is not left behind it.
        finish()
    }
}
