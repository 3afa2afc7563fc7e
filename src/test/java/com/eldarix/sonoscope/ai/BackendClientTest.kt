/*
 * Exercises the account backend client against an in-process stub: sign-up with a sent code,
 * login, profile reads and edits, error codes, and hosted chat gated by plan. Each test calls
 * signUp first, because every later call needs the token it returns. The stub lives per test
 * instance and is stopped after each test. expectFailure turns a suspend call into the
 * BackendException it must throw, so tests can read the server's code and any account attached to
 * the error.
 */
package com.eldarix.sonoscope.ai

import com.eldarix.sonoscope.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendClientTest {
    private val stub = BackendStub.start()
    private val base = stub.baseUrl

    @After fun stop() = stub.stop()

    private suspend fun signUp(email: String): BackendClient.AuthResult {
        // The stub hands the code back from sendCode, and !! fails the test if none comes back.
        val devCode = BackendClient.sendCode(base, email)!!
        return BackendClient.register(base, email, "secret1", devCode)
    }

    /**
     * Runs block to completion and returns its BackendException. A normal return becomes an
     * AssertionError, and any other exception propagates unchanged.
     */
    private fun expectFailure(block: suspend () -> Unit): BackendClient.BackendException =
        try {
            runBlocking { block() }
            throw AssertionError("expected a BackendException")
        } catch (e: BackendClient.BackendException) {
            e
        }

    @Test fun registerLoginMeAndNickname() = runBlocking {
        val registered = signUp("ana@example.com")
        val login = BackendClient.login(base, "ana@example.com", "secret1")
        assertEquals(registered.account.id, login.account.id)
        // A new account starts on the free plan.
        assertEquals("free", BackendClient.me(base, login.token).plan)
        assertEquals("Ana", BackendClient.updateProfile(base, login.token, "Ana").nickname)
        assertEquals("Ana", BackendClient.me(base, login.token).nickname)
    }

    @Test fun errorsCarryTheServerCode() {
        runBlocking { signUp("bo@example.com") }
        assertEquals("bad_credentials", expectFailure { BackendClient.login(base, "bo@example.com", "wrong!!") }.code)
        val expired = expectFailure { BackendClient.me(base, "not-a-token") }
        // The exact code for a bad token is not fixed here; isAuthError only has to classify it as
        // an auth error.
        assertTrue(BackendClient.isAuthError(expired.code))
    }

    @Test fun hostedChatIsRefusedOnFreePlanAndStreamsOnPaidPlan() {
        val auth = runBlocking { signUp("cy@example.com") }
        val question = listOf(ChatMessage("user", "Why is 80 Hz boomy?"))
        // On the free plan the chat is refused with code free_exhausted, and the error carries the
        // current account.
        val refused = expectFailure { BackendClient.chatStream(base, auth.token, question, "", {}) }
        assertEquals("free_exhausted", refused.code)
        assertEquals("free", refused.account?.plan)

        // The plan is upgraded on the stub's side, not through the client, so the same token can
        // now stream.
        stub.grantPlan("cy@example.com", "svip")
        val deltas = mutableListOf<String>()
        val result = runBlocking {
            // The non-empty context is a single MEASUREMENT block, which the reply reports as 1
            // attached measurement.
            BackendClient.chatStream(base, auth.token, question, "\n[MEASUREMENT \"Sub\" 2026-01-01 10:00]\n", deltas::add)
        }
        assertTrue(deltas.size > 1)
        assertEquals(result.reply, deltas.joinToString(""))
        assertTrue(result.reply, "Why is 80 Hz boomy?" in result.reply && "1 attached measurement" in result.reply)
        assertEquals("svip", result.account?.plan)
        // monthlyUsed counts each paid chat: 1 after the stream, then 2 after the non-streaming
        // chat that follows.
        assertEquals(1, result.account?.monthlyUsed)
        val summary = runBlocking { BackendClient.chat(base, auth.token, question, "") }
        assertTrue(summary.reply, "Why is 80 Hz boomy?" in summary.reply)
        assertEquals(2, summary.account?.monthlyUsed)
    }
}
