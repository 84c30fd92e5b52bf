/*
 * Robolectric test of MobileAuthApi against TestHost's HQ server. A login issues a token, and the
 * token validates. Logout succeeds and removes the token from the server's live sessions.
 * Validating it again then gets HTTP 401.
 */
package com.example.dmg.api

import com.example.dmg.TestHost
import com.example.dmg.data.models.MobileLoginRequest
import com.example.dmg.data.models.MobileLogoutRequest
import com.example.dmg.data.models.SessionValidationRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileAuthApiTest {

    /** Retrofit resumes on the main looper, so the test thread idles it while the call runs. */
    @Suppress("OPT_IN_USAGE")
    private fun <T> hq(call: suspend MobileAuthApi.() -> T): T {
        // Unconfined starts the call on the test thread. waitFor then idles the main looper until
        // the Deferred completes.
        val answer = GlobalScope.async(Dispatchers.Unconfined) { NexusApiClient.mobileAuthApi.call() }
        TestHost.waitFor("HQ's answer") { answer.isCompleted }
        // The Deferred is already complete here, so runBlocking only unwraps its value or rethrows
        // its failure.
        return runBlocking { answer.await() }
    }

    @Test
    fun validateAndLogoutAnswerForAnIssuedTokenThenRefuseIt() {
        // Starts the server and sets the app's URL properties before the first call.
        TestHost.hq
        val token = hq { login(MobileLoginRequest("amina", "scan456", "dev-api", "Phone")) }.body()!!.session!!.token
        val check = SessionValidationRequest(token, "dev-api")

        val valid = hq { validateSession(check) }.body()!!
        assertTrue(valid.success && valid.session!!.expiresAt.isNotBlank())

        assertTrue(hq { logout(MobileLogoutRequest(token, "dev-api")) }.body()!!.success)
        assertTrue(TestHost.hq.sessions.none { it.token == token })
        // The refusal is read through code(), because a failed Retrofit response has no body().
        assertEquals(401, hq { validateSession(check) }.code())
    }
}
