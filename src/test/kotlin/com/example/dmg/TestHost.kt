package com.example.dmg

import android.content.Context
import android.os.Looper
import com.example.dmg.utils.SessionManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stubs.hq.HqServer

/**
 * The host's part under Robolectric: the HQ and update stand-in the app is pointed at, and the
 * waiting a phone's main thread does by itself.
 */
object TestHost {

    /** Started once per sandbox; every HQ and update URL of the app points at it. */
    val hq: HqServer by lazy { HqServer().start().setSystemProperties() }

    /** A licence saved from test code, as activation would save it; the licence server refuses. */
    fun saveUsableLicence(context: Context) {
        val now = System.currentTimeMillis()
        SessionManager(context).saveLicenseSession(
            licenseKey = "SEW-TEST-0001",
            isActivated = true,
            expiryTime = now + 30L * 24 * 60 * 60 * 1000,
            graceUntil = now + 72L * 60 * 60 * 1000,
            lastSyncTime = now
        )
    }

    /** Runs the main looper until [done] holds, while answers from the stand-in arrive. */
    fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }
}
