/*
 * Robolectric tests of the main menu and the stored session rules behind it. The menu stays open
 * only with a logged-in user and a usable licence. It shows the network state, routes each tile,
 * and resumes a stock take that is already set up. When the licence lapses, the next resume falls
 * back to the licence screen. Further tests cover quick scan counting, CSV export and clearing,
 * logout, the login and licence validity windows, and the stored quick-scan string.
 */
package com.example.dmg

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.dmg.ui.license.LicenseActivity
import com.example.dmg.utils.QuickScanManager
import com.example.dmg.utils.SessionManager
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val now get() = System.currentTimeMillis()
    private val hour = 3_600_000L

    @Before
    fun pointAtStandIn() {
        TestHost.hq
    }

    /**
     * Saves a logged-in user with a chosen id and session expiry, one hour ahead by default, so
     * tests can vary just those two.
     */
    private fun logIn(s: SessionManager, id: Int = 7, expires: Long = now + hour) =
        s.saveLoginSession(id, "jordan", "Jordan Mwangi", "staff", listOf("Max Sarit"), "tok", now, expires, now + 9 * hour)

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun MainActivity.next() = shadowOf(this).nextStartedActivity?.component?.className
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Presses the positive button of the newest dialog and idles so its action completes.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick().also { idle() }

    @Test
    fun menuGreetsRoutesAndKeepsTheLicenceGate() {
        // With no session or licence saved, opening the menu sends the user to the licence screen.
        assertEquals(LicenseActivity::class.java.name, open().get().next())
        logIn(SessionManager(app))
        TestHost.saveUsableLicence(app)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the internet capability, so the menu reports Online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) })
        val controller = open()
        val main = controller.get().also { idle() }
        val root = main.window.decorView
        assertFalse(main.isFinishing)
        assertTrue(root.text(R.id.tvWelcomeMsg).endsWith(", Jordan Mwangi 👋"))
        assertEquals("● Online", root.text(R.id.tvStatus))
        val tiles = mapOf(
            R.id.btnStockTransfer to StockTransferActivity::class, R.id.btnStocktake to StockTakeSetupActivity::class,
            R.id.btnViewOffers to ViewOffersActivity::class, R.id.btnProductLookup to ProductLookupActivity::class
        )
        for ((id, target) in tiles) {
            root.click(id)
            assertEquals(target.java.name, main.next())
        }
        // Once a stock-take store, bin and master file are saved, the stock-take tile opens the
        // scanner instead of the setup screen.
        SessionManager(app).apply { saveStocktakeStore("Max Sarit"); saveCurrentBin("MS-001"); saveMasterUri("content://m/1") }
        root.click(R.id.btnStocktake)
        assertEquals(StockTakeScannerActivity::class.java.name, main.next())

        shadowOf(cm).setActiveNetworkInfo(null)
        // With the network removed and a licence whose grace time has passed, the next resume
        // shows Offline and reopens the licence screen.
        SessionManager(app).saveLicenseSession("SEW-TEST-0001", true, now + hour, now - 1, now - hour)
        controller.pause().resume()
        idle()
        assertEquals("● Offline", root.text(R.id.tvStatus))
        assertEquals(LicenseActivity::class.java.name, main.next())
    }

    @Test
    fun quickScanCountsExportsSharesAndClears() {
        TestHost.saveUsableLicence(app)
        val main = open().get()
        main.window.decorView.click(R.id.fabQuickScan)
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        val field = dialog.findViewById<EditText>(R.id.etQuickBarcode)
        fun type(text: String): String {
            field.setText(text)
            // Each typed barcode is handled after the main looper moves on by 400 ms; the helper
            // returns the latest toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            return ShadowToast.getTextOfLatestToast().toString()
        }

        type("6001234500017")
        assertEquals("✅ Added: 6001234500017 (x2)", type("6001234500017"))
        // Eight digits is too short, and the field is cleared after a rejected code.
        assertEquals("Barcode must be 9-13 digits", type("12345678"))
        assertEquals("", field.text.toString())
        assertEquals("Barcode too long (max 13 digits)", type("60012345000170"))
        field.setText("123456789")
        // The Done key submits the typed code as well.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        type("")
        // The counts are unique barcodes and total quantity: two codes, one scanned twice, give 2
        // and 3.
        assertEquals("Items: 2 | Total: 3", dialog.text(R.id.tvQuickCount))
        assertEquals("• 6001234500017 (x2)\n• 123456789 (x1)\n", dialog.text(R.id.tvItemList))
        assertEquals(2, QuickScanManager(app).getQuantity("6001234500017"))

        dialog.click(R.id.btnQuickExport)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.example.dmg.fileprovider", "${uri.scheme}://${uri.authority}")
        // The shared file is the URI's last path segment inside the app's external files
        // directory, with a header and then one line per barcode.
        val csv = File(app.getExternalFilesDir(null), uri.lastPathSegment!!).readLines()
        assertEquals("Timestamp,Barcode,Quantity", csv[0])
        assertTrue(csv[1].endsWith(",6001234500017,2") && csv[2].endsWith(",123456789,1"))

        dialog.click(R.id.btnQuickClear)
        // Clearing asks for confirmation, then empties both the dialog totals and the stored
        // scans.
        confirm()
        assertEquals("Items: 0 | Total: 0", dialog.text(R.id.tvQuickCount))
        assertEquals(0, QuickScanManager(app).uniqueCount)
    }

    @Test
    fun logOutClearsPreferencesEndsTheSessionAndOpensLogin() {
        logIn(SessionManager(app))
        TestHost.saveUsableLicence(app)
        val main = open().get()
        main.window.decorView.click(R.id.btnLogout)
        confirm()
        assertFalse(SessionManager(app).isLoggedIn())
        // Logout wipes every key in that preferences file, not just the session.
        assertTrue(app.getSharedPreferences("StockEasePrefs", 0).all.isEmpty())
        assertEquals(LoginActivity::class.java.name, main.next())
    }

    @Test
    fun loginAndLicenceWindows() {
        val s = SessionManager(app)
        logIn(s)
        assertTrue(s.isServerSessionUnexpired() && s.isOfflineUserSessionUsable())
        // After this update the server session still counts as unexpired, but the offline session
        // does not.
        s.updateUserVerification(now, now - 1)
        assertTrue(s.isServerSessionUnexpired() && !s.isOfflineUserSessionUsable())
        // An expiry in the past, or 0, makes both checks false.
        for (expires in listOf(now - 1, 0L)) {
            logIn(s, expires = expires)
            assertFalse(s.isServerSessionUnexpired() || s.isOfflineUserSessionUsable())
        }
        // A user id of 0 counts as no cached session at all.
        logIn(s, id = 0)
        assertFalse(s.hasCachedUserSession() || s.isServerSessionUnexpired())

        assertFalse(s.isLicenseUsable())
        TestHost.saveUsableLicence(app)
        assertTrue(s.isLicenseUsable())
        // Each pair breaks one condition: expiry past, grace past, grace 0 or expiry 0. Any of
        // these makes the licence unusable.
        for ((expiry, grace) in listOf(now - 1 to now + hour, now + hour to now - 1, now + hour to 0L, 0L to now + hour)) {
            s.saveLicenseSession("SEW-TEST-0002", true, expiry, grace, now)
            assertFalse("$expiry $grace", s.isLicenseUsable())
        }
        // An inactive licence is unusable even with both times ahead.
        s.saveLicenseSession("SEW-TEST-0002", false, now + hour, now + hour, now)
        assertFalse(s.isLicenseUsable())
        s.clearLoginSession()
        assertFalse(s.isLoggedIn())
        // Clearing the login keeps the licence key.
        assertEquals("SEW-TEST-0002", s.getLicenseKey())
    }

    @Test
    fun quickScansAreStoredAsBarcodeColonCountJoinedByBars() {
        val prefs = app.getSharedPreferences("QuickScanPrefs", 0)
        // Entries are barcode:count joined by bars. Adding A1 raises it from 2 to 3, keeps B7 with
        // a count of 1 in place of x, and drops junk, C:3:4 and the empty tail.
        prefs.edit().putString("scanned_items", "A1:2|B7:x|junk|C:3:4|").apply()
        QuickScanManager(app).addBarcode("A1")
        assertEquals("A1:3|B7:1", prefs.getString("scanned_items", null))
    }
}
