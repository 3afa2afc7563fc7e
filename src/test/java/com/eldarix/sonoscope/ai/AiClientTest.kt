/*
 * Checks the AI client against a local stub whose replies, as the assertions rely on, quote what
 * it received: the model name, the last user message, the attachment count and the system text
 * length. The tests cover three things: the measurement context text, one-shot chat for each
 * provider kind, and delta streaming. One fixed measurement feeds both the context test and the
 * system prompt used for chat.
 */
package com.eldarix.sonoscope.ai

import com.eldarix.sonoscope.data.SavedMeasurement
import com.eldarix.sonoscope.stubs.AiProviderStub
import kotlin.math.pow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiClientTest {
    private val stub = AiProviderStub.start()
    /**
     * Three turns that end on a user message, which the stub's reply is expected to quote.
     */
    private val question = listOf(ChatMessage("user", "Hi"), ChatMessage("assistant", "Hello"), ChatMessage("user", "Tame 120 Hz?"))
    /**
     * 96 log-spaced points from 20 Hz, 9.6 per octave (index 95 is about 19 kHz). The first 30,
     * below about 174 Hz, sit at +4 dB, so the context shows the first point as 20:4.0.
     */
    private val measurement = SavedMeasurement(
        id = "m1", name = "Left", timestamp = 1_700_000_000_000L,
        freqs = FloatArray(96) { 20f * 2f.pow(it / 9.6f) }, magsDb = FloatArray(96) { if (it < 30) 4f else 0f },
        thdFreqs = floatArrayOf(100f, 1000f), thdPercent = floatArrayOf(1.5f, 0.25f),
        flatnessDb = 2.5f, bassExtensionHz = 45f, trebleExtensionHz = 17000f, rt60Seconds = 0.42f,
    )

    @After fun stop() = stub.stop()

    @Test fun measurementContextCarriesTheNumbers() {
        val context = AiClient.measurementContext(listOf(measurement))
        // Each fragment is a formatted number the context must carry: flatness with ±, both
        // extensions, RT60 to two decimals, response points as freq:dB to one decimal, and THD as
        // freq:percent to two.
        for (part in listOf("\"Left\" 2023-11-1", "±2.5 dB", "45 Hz", "17000 Hz", "RT60=0.42 s", "20:4.0", "100:1.50", "1000:0.25")) {
            assertTrue("$part missing in $context", part in context)
        }
    }

    @Test fun eachProviderAnswersThroughChat() = runBlocking {
        val system = AiClient.SYSTEM_PROMPT + AiClient.measurementContext(listOf(measurement, measurement))
        // The first provider gets the stub's compatible path plus a trailing slash, which chat
        // must accept; the other two use the root URL.
        for ((provider, base) in listOf("openai" to stub.openAiBaseUrl + "/", "claude" to stub.baseUrl, "gemini" to stub.baseUrl)) {
            val reply = AiClient.chat(AiConfig(provider, base, "m-$provider", "key"), system, question)
            // Attaching the same measurement twice must show up as 2 attached measurements, and
            // the system text length must be echoed exactly.
            assertTrue(reply, "(m-$provider)" in reply && "\"Tame 120 Hz?\"" in reply && "2 attached measurement" in reply && "${system.length} characters" in reply)
        }
        // An empty key must make chat fail with AiException.
        val noKey = runCatching { AiClient.chat(AiConfig("gemini", stub.baseUrl, "m", ""), system, question) }
        assertTrue(noKey.exceptionOrNull() is AiClient.AiException)
    }

    @Test fun chatStreamDeliversDeltasForOpenAiCompatible() = runBlocking {
        val deltas = mutableListOf<String>()
        val reply = AiClient.chatStream(AiConfig("deepseek", stub.openAiBaseUrl, "m", "key"), "sys", question, deltas::add)
        // More than three deltas shows the reply arrived in pieces, and their concatenation must
        // equal the returned reply.
        assertTrue(deltas.size > 3)
        assertEquals(reply, deltas.joinToString(""))
        assertTrue(reply, "\"Tame 120 Hz?\"" in reply)
    }
}
