/*
 * Robolectric tests of the licence gate and the licence admin screens, run against a server that
 * refuses licence requests. A logged-in user with no usable licence is sent to activation, and the
 * failed activation leaves the app locked. Five footer taps plus a PIN open the admin screen,
 * where each action reports its own failure. Refresh is checked for three cases: no saved licence,
 * a usable saved licence in offline mode, and a licence past its grace time.
 */
package com.example.dmg

import android.app.DatePickerDialog
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.dmg.ui.admin.AdminLicenseActivity
import com.example.dmg.ui.license.LicenseActivity
import com.example.dmg.ui.license.LicenseDetailActivity
import com.example.dmg.ui.license.LicenseListActivity
import com.example.dmg.utils.LicenseManager
import com.example.dmg.utils.SessionManager
import java.util.Calendar
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenseScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val now get() = System.currentTimeMillis()

    @Before
    fun pointAtStandIn() {
        TestHost.hq
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun toast() = ShadowToast.getTextOfLatestToast().toString()
    private fun android.app.Activity.next() = shadowOf(this).nextStartedActivity?.component?.className
    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun activationIsRefusedAndTheAppStaysBehindTheGate() {
        // Saves a logged-in user but no licence, so the launcher routes to the licence screen.
        SessionManager(app).saveLoginSession(7, "jordan", "Jordan", "staff", listOf(), "tok", now, now + 60_000, now + 60_000)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Routing may show a dialog first, so the test waits for either a dialog or a started
        // activity and dismisses any dialog before checking.
        TestHost.waitFor("the route") { ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(launcher).peekNextStartedActivity() != null }
        ShadowAlertDialog.getLatestAlertDialog()?.getButton(BUTTON_POSITIVE)?.performClick()
        idle()
        assertEquals(LicenseActivity::class.java.name, launcher.next())

        val screen = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        val key = screen.findViewById<EditText>(R.id.etLicenseKey)
        val activate = screen.findViewById<Button>(R.id.btnActivateLicense)
        activate.performClick()
        // An empty key is marked on the field itself before any dialog opens.
        assertEquals("Enter license key", key.error)
        key.setText("sew-0000beef")
        activate.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The device-name field is found as the single EditText among the dialog's focusable
        // views.
        val name = dialog.window!!.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>().single()
        dialog.getButton(BUTTON_POSITIVE).performClick()
        assertEquals("Enter a device name", name.error)
        // A blank device name keeps the dialog open with an error on the field.
        assertTrue(dialog.isShowing)
        name.setText("Sarit Scanner 01")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        idle()
        // After the failed activation the button is enabled with its normal label again. The
        // status still reads not active, no screen starts, and no usable licence is stored.
        assertTrue(activate.isEnabled && activate.text == "Activate License")
        assertEquals("System sync error", toast())
        assertEquals("❌ Status: Not active", screen.text(R.id.tvLicenseStatus))
        assertNull(screen.next())
        assertFalse(screen.isFinishing || LicenseManager(app).isLicenseUsable())
    }

    @Test
    fun fiveFooterTapsAskForThePinThatOpensTheLicenceAdmin() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun enterPin(pin: String) {
            // Five footer taps open the PIN prompt, whose content view is the EditText the PIN is
            // typed into.
            repeat(5) { login.findViewById<View>(R.id.tvFooterAdmin).performClick() }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(pin)
            dialog.getButton(BUTTON_POSITIVE).performClick()
            idle()
        }
        enterPin("4321")
        assertEquals("Invalid PIN", toast())
        assertNull(login.next())
        enterPin("1234")
        assertEquals(AdminLicenseActivity::class.java.name, login.next())
    }

    @Test
    fun adminScreensCheckTheirFieldsAndReportEachRefusal() {
        val admin = Robolectric.buildActivity(AdminLicenseActivity::class.java).setup().get()
        fun click(id: Int): String { admin.findViewById<View>(id).performClick(); idle(); return toast() }
        assertEquals("Enter license code", click(R.id.btnCreateLicense))
        click(R.id.btnGenerateKey)
        val key = admin.text(R.id.edtLicenseCode)
        // Generated keys are SEW- followed by eight upper-case hex digits.
        assertTrue(key.matches(Regex("SEW-[0-9A-F]{8}")))
        // Create checks its fields in the order code, expiry, customer, and reports the first one
        // missing.
        assertEquals("Enter expiry date", click(R.id.btnCreateLicense))
        click(R.id.btnPickDate)
        val year = Calendar.getInstance()[Calendar.YEAR] + 1
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, 0, 15); getButton(BUTTON_POSITIVE).performClick() }
        idle()
        // The picker's month is zero-based, so month 0 shows as 01 in the yyyy-MM-dd field.
        assertEquals("$year-01-15", admin.text(R.id.edtExpiryDate))
        assertEquals("Enter customer name", click(R.id.btnCreateLicense))
        admin.findViewById<EditText>(R.id.edtCustomer).setText("Max Sarit")
        val failures = mapOf(
            R.id.btnCreateLicense to "save license", R.id.btnViewLicense to "view license",
            R.id.btnResetDevice to "reset device", R.id.btnDisableLicense to "disable license"
        )
        // With every field filled, each admin action reaches the server and is refused. Each shows
        // its own toast, and the status line shows the error code.
        for ((button, what) in failures) {
            assertEquals("Failed to $what", click(button))
            assertTrue(admin.text(R.id.tvStatus).startsWith("❌ Failed: PERMISSION_DENIED"))
        }
        click(R.id.btnViewAll)
        assertEquals(LicenseListActivity::class.java.name, admin.next())

        val list = Robolectric.buildActivity(LicenseListActivity::class.java).setup().get()
        idle()
        assertEquals("Failed to load licenses", list.text(R.id.tvEmptyState))
        // A failed load leaves all three counters at 0; joined, they read 000.
        assertEquals("000", listOf(R.id.tvTotalLicenses, R.id.tvActiveLicenses, R.id.tvExpiredLicenses).joinToString("") { list.text(it) })

        fun detail(k: String) = Robolectric.buildActivity(
            LicenseDetailActivity::class.java, Intent(app, LicenseDetailActivity::class.java).putExtra("license_key", k)
        ).setup().get()
        // A blank key extra makes the detail screen finish at once.
        assertTrue(detail("  ").isFinishing)
        // The key is passed padded and lower-case, yet the copy button yields the key as
        // generated, so the screen normalises it before use.
        val shown = detail(" ${key.lowercase()} ")
        idle()
        assertTrue(toast().startsWith("Failed to load: PERMISSION_DENIED"))
        shown.findViewById<View>(R.id.btnCopyLicenseKey).performClick()
        assertEquals(key, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun refreshOutcomesAgainstTheRefusingServer() {
        // Starts a refresh, idles so its callback runs, and returns success and message as one
        // string.
        fun refresh(): String { var r = ""; LicenseManager(app).refreshSavedLicense { r = "${it.success} ${it.message}" }; idle(); return r }
        assertEquals("false No saved license", refresh())
        TestHost.saveUsableLicence(app)
        // With a usable saved licence the refresh succeeds in offline mode.
        assertEquals("true Offline mode", refresh())
        // This licence's grace time is already past, so the refresh fails with a sync error.
        SessionManager(app).saveLicenseSession("SEW-TEST-0001", true, now + 60_000, now - 1, now - 60_000)
        assertEquals("false System sync error", refresh())
        // A failed refresh keeps the saved key.
        assertEquals("SEW-TEST-0001", SessionManager(app).getLicenseKey())
    }
}
