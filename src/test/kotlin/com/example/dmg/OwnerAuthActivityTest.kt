/*
 * Checks the owner PIN screen: a wrong PIN is refused, the right one stores an isAuthorized flag
 * in EncryptedSharedPreferences and opens MainActivity, and a later start with the flag set goes
 * straight to MainActivity. flag reopens the same preference file with the same key schemes to
 * read the value back. The second test reads the same file as plain preferences to show that
 * neither the key name nor a true value is stored readably.
 */
package com.example.dmg

import android.content.Context
import android.widget.Button
import android.widget.EditText
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.keystore.AndroidKeyStoreStandIn
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class OwnerAuthActivityTest {

    @Before
    fun host() {
        TestHost.hq
        // MasterKeys asks the security providers for AndroidKeyStore by name, so one is added
        // here, and only when none is registered, so later tests add no duplicate.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
    }

    private fun enter(screen: OwnerAuthActivity, pin: String) {
        screen.findViewById<EditText>(R.id.edtPin).setText(pin)
        screen.findViewById<Button>(R.id.btnLogin).performClick()
    }

    private fun opensMain(screen: OwnerAuthActivity) {
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    /**
     * Uses the file name and both encryption schemes the screen writes with, and gives false when
     * the key is absent.
     */
    private fun flag(context: Context) = EncryptedSharedPreferences.create(
        "SecureOwnerPrefs", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    ).getBoolean("isAuthorized", false)

    @Test
    fun wrongPinRefusedRightPinAuthorisesAndNextStartSkipsThePin() {
        val screen = Robolectric.buildActivity(OwnerAuthActivity::class.java).setup().get()
        enter(screen, "1234")
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)
        // After a wrong PIN nothing is started, the screen stays open and no flag is stored.
        assertFalse(screen.isFinishing || flag(screen))

        enter(screen, "4321")
        assertEquals("Device authorized!", ShadowToast.getTextOfLatestToast())
        opensMain(screen)
        assertTrue(flag(screen))

        // A new screen built while the flag is stored opens MainActivity without any PIN being
        // entered.
        opensMain(Robolectric.buildActivity(OwnerAuthActivity::class.java).setup().get())
    }

    @Test
    fun pinIsTrimmedAndTheFlagIsStoredEncrypted() {
        val screen = Robolectric.buildActivity(OwnerAuthActivity::class.java).setup().get()
        enter(screen, "  4321 ")
        opensMain(screen)
        val raw = screen.getSharedPreferences("SecureOwnerPrefs", Context.MODE_PRIVATE).all
        assertTrue(raw.isNotEmpty())
        // Keys and values are both encrypted, so the raw map holds entries, but none shows
        // isAuthorized or true.
        assertFalse(raw.keys.any { "isAuthorized" in it } || raw.values.any { it == true || it == "true" })
    }
}
