/*
 * Robolectric tests of the login screen. A good login stores the session and remembers only the
 * username, while wrong or inactive accounts are refused with their own messages. The eye toggles
 * password visibility. With HQ stopped, only a cached session for the same user and password lets
 * the user in.
 */
package com.example.dmg

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.example.dmg.utils.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtStandIn() {
        TestHost.hq
    }

    private fun open() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Types, clicks Login and waits until the screen stops loading. */
    private fun LoginActivity.logIn(user: String, password: String, remember: Boolean = false) {
        findViewById<EditText>(R.id.etUsername).setText(user)
        findViewById<EditText>(R.id.etPassword).setText(password)
        findViewById<CheckBox>(R.id.cbRememberMe).isChecked = remember
        val button = findViewById<Button>(R.id.btnLogin)
        button.performClick()
        // The button stays disabled while a login runs, so its re-enabling marks the end of the
        // attempt.
        TestHost.waitFor("the login to end") { button.isEnabled }
    }

    /**
     * Takes the next recorded start off the queue, so each call sees only what was started since
     * the previous call.
     */
    private fun LoginActivity.startedMain() =
        shadowOf(this).nextStartedActivity?.component?.className == MainActivity::class.java.name

    @Test
    fun goodLoginSavesTheSessionOpensMainAndRemembersOnlyTheUsername() {
        val login = open()
        login.logIn("jordan", "stock123", remember = true)

        assertTrue(login.startedMain())
        val session = SessionManager(context)
        assertTrue(session.isLoggedIn())
        assertEquals("jordan", session.getUsername())
        assertEquals("Jordan Mwangi", session.getFullName())
        assertTrue(TestHost.hq.sessions.any { it.token == session.getSessionToken() && it.username == "jordan" })

        val prefs = context.getSharedPreferences("login_pref", Context.MODE_PRIVATE)
        assertEquals("jordan", prefs.getString("username", null))
        // Remember me stores the username but never the password; a reopened screen fills only the
        // username and keeps the box ticked.
        assertNull(prefs.getString("password", null))
        val again = open()
        assertEquals("jordan", again.findViewById<EditText>(R.id.etUsername).text.toString())
        assertEquals("", again.findViewById<EditText>(R.id.etPassword).text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.cbRememberMe).isChecked)
    }

    @Test
    fun refusalsShowTheirMessagesAndStayOnLogin() {
        val login = open()

        login.logIn("jordan", "")
        assertEquals("Enter username and password", ShadowToast.getTextOfLatestToast())
        // An empty field is refused with a toast, and the loading overlay stays hidden.
        assertEquals(View.GONE, login.findViewById<View>(R.id.loadingLayout).visibility)

        login.logIn("jordan", "wrong")
        assertEquals("Invalid username or password.", ShadowToast.getTextOfLatestToast())

        login.logIn("peter", "old789")
        assertEquals("This mobile account is not active.", ShadowToast.getTextOfLatestToast())

        assertFalse(login.startedMain())
        // None of the refusals starts main or leaves a saved login.
        assertFalse(SessionManager(context).isLoggedIn())
    }

    @Test
    fun eyeTogglesThePasswordBetweenHiddenAndShown() {
        val login = open()
        val password = login.findViewById<EditText>(R.id.etPassword)
        val eye = login.findViewById<TextView>(R.id.tvTogglePassword)

        eye.performClick()
        // Masking with TYPE_MASK_VARIATION compares only the variation bits, ignoring the text
        // class also set in inputType.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType and InputType.TYPE_MASK_VARIATION)
        eye.performClick()
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType and InputType.TYPE_MASK_VARIATION)
    }

    @Test
    fun hqUnreachableUsesACachedSessionOrRefuses() {
        val login = open()
        login.logIn("jordan", "stock123")
        // A first login while HQ is reachable caches the session the offline attempts depend on.
        assertTrue(login.startedMain())
        TestHost.hq.stop()
        try {
            // the cached session opens only for the user and password of its HQ login
            for ((user, password) in listOf("jordan" to "wrong", "amina" to "stock123")) {
                login.logIn(user, password)
                assertEquals("Cannot reach HQ and no valid offline session is available.", ShadowToast.getTextOfLatestToast())
                assertFalse(login.startedMain())
            }
            login.logIn("jordan", "stock123")
            assertTrue(login.startedMain())

            // Clearing the cached login removes the offline fallback, so the same correct
            // credentials are then refused.
            SessionManager(context).clearLoginSession()
            login.logIn("jordan", "stock123")
            assertEquals("Cannot reach HQ and no valid offline session is available.", ShadowToast.getTextOfLatestToast())
            assertFalse(login.startedMain())
        } finally {
            // The finally block restarts HQ, so a failed assertion does not leave it stopped for
            // later tests.
            TestHost.hq.start()
        }
    }
}
