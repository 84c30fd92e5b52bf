/*
 * Robolectric tests of the launcher's update check for a logged-out user. An offered update shows
 * a dialog, while an APK URL on a different host shows an error instead. Pressing the positive
 * button of either dialog leads on to login.
 */
package com.example.dmg

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    @Before
    fun pointAtStandIn() {
        TestHost.hq
    }

    @Test
    fun loggedOutStartShowsTheUpdateThenOpensLogin() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

        // The dialog appears asynchronously, so the test polls for it before reading it.
        TestHost.waitFor("the update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("StockEase Update Available", shadowOf(dialog).title)
        assertEquals(true, shadowOf(dialog).message.contains("Version 1.1.0 is available."))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work queued by the button, so the start of login is recorded.
        shadowOf(Looper.getMainLooper()).idle()

        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The launcher finishes itself once it hands over to login.
        assertEquals(true, launcher.isFinishing)
    }

    @Test
    fun untrustedApkUrlIsRefusedThenContinueOpensLogin() {
        val offered = TestHost.hq.latest
        // Only the APK URL of the offered update changes; the finally block puts the original back
        // so later tests see it.
        TestHost.hq.latest = offered.copy(apk_url = "https://evil.example/stockease.apk")
        try {
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

            TestHost.waitFor("the error dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("StockEase Update Check", shadowOf(dialog).title)
            assertEquals("The APK URL is not from the trusted StockEase host.", shadowOf(dialog).message)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()

            assertEquals(LoginActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        } finally {
            TestHost.hq.latest = offered
        }
    }
}
