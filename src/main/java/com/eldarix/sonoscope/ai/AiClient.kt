/*
 * Builds chat requests in three wire formats (OpenAI-style chat completions, Anthropic messages
 * and Gemini generateContent), posts them over HttpURLConnection and pulls the reply text out of
 * each provider's JSON shape. chatStream sends the "claude" and "gemini" provider ids to the
 * blocking chat call and every other provider to an SSE reader that passes text chunks to a
 * callback as they arrive. measurementContext turns saved measurements into a plain-text block for
 * a system prompt, downsampling each curve so the prompt stays short. The object keeps no mutable
 * fields; each request builds its own JSON body, and the system text always travels apart from the
 * conversation messages.
 */
package com.eldarix.sonoscope.ai

import com.eldarix.sonoscope.audio.micDescriptor
import com.eldarix.sonoscope.data.SavedMeasurement
import com.eldarix.sonoscope.dsp.ResponseAnalyzer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Unified client for OpenAI-compatible chat endpoints, the native Anthropic Messages
 * API and Google Gemini.
 */
object AiClient {

    /** The LLM system prompt. */
    val SYSTEM_PROMPT: String = """
You are the assistant in SonoScope, an app that measures loudspeakers and rooms with the
phone's microphone. Help the user measure, understand and tune their speakers and room.
- Answer in the user's language, plainly and briefly.
- Measurements the user attached follow below, one [MEASUREMENT "name" date] block each:
  a provenance line (mode, calibration, mic), headline metrics, a 1/6-oct smoothed curve in
  relative dB (0 dB = 500 Hz–2 kHz average), and where measured THD, RT60, room hum and a
  reflection-gated curve.
- A user message may begin with an "[Attachments updated: …]" note naming the measurements
  attached from that message on.
- When suggesting EQ, give exact filter types and parameters (frequency, gain, Q).
- Only state numbers that are in the attached data or the conversation; never invent them.
""".trim()

    /** Instruction appended to the conversation for a shareable end-of-session report. */
    val SUMMARY_INSTRUCTION: String = """
Please write a concise, well-structured Markdown summary report of this speaker
tuning/optimization session, suitable for sharing with others. Requirements:
- Write in the same language as the conversation above.
- Start with a single short title line: "# <title>".
- Then sections with "##" headings, in this spirit (use the conversation's
  language for headings): system overview (bullet list); problems found;
  changes made (numbered list, with exact filter types and parameters);
  results (use a Markdown pipe table for before/after numbers when available);
  next steps.
- Only state facts from this conversation and the attached measurement data —
  never invent numbers.
- Keep it under about 500 words.
- Use ONLY this Markdown subset: #/##/### headings, "-" bullets, "1." numbered
  lists, **bold**, `inline code`, "|" pipe tables, and "> " note lines.
  No code fences, no images, no HTML, no horizontal rules.
- Output the Markdown only, with no preamble or closing remarks.
""".trim()

    /**
     * Raised for HTTP failures, with the status code and at most the first 300 characters of the
     * error body in the message.
     */
    class AiException(message: String) : Exception(message)

    /**
     * Switches to Dispatchers.IO so blocking network reads stay off the caller's thread; the
     * request itself runs in an AiClientChatClosure built from the three arguments.
     */
    suspend fun chat(
        config: AiConfig,
        system: String,
        messages: List<ChatMessage>,
    ): String = withContext(Dispatchers.IO, AiClientChatClosure(config, system, messages))

    /**
     * Streaming variant of [chat]: for OpenAI-compatible providers invokes [onDelta] with
     * each incremental text chunk as it arrives and returns the full assembled reply.
     * Claude and Gemini use one non-streaming [chat] call; [onDelta] is not invoked for them.
     */
    suspend fun chatStream(
        config: AiConfig,
        system: String,
        messages: List<ChatMessage>,
        onDelta: (String) -> Unit,
    ): String = when (config.provider) {
        "claude", "gemini" -> chat(config, system, messages)
        else -> openAiStream(config, system, messages, onDelta)
    }

    /**
     * Serialize saved measurements into a grounding block for the chat system prompt:
     * headline metrics plus a coarse, ~1/6-oct smoothed curve per measurement, so the
     * LLM can reason over hard numbers without dumping the full grid.
     */
    fun measurementContext(measurements: List<SavedMeasurement>): String {
        // An empty list yields an empty string, so appending the result to a system prompt adds
        // nothing, not even the header line.
        if (measurements.isEmpty()) return ""
        // Locale.US keeps the digits ASCII. SimpleDateFormat is not thread-safe, and a new one is
        // made per call. It formats in the device's default time zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        val sb = StringBuilder(
            "\n\nATTACHED MEASUREMENT DATA (relative dB, 0 dB = 500 Hz–2 kHz average):\n"
        )
        // Each measurement gets one bracketed header line, which is the block format SYSTEM_PROMPT
        // tells the model to expect.
        measurements.forEach { m ->
            sb.append("\n[MEASUREMENT \"").append(m.name).append("\" ").append(fmt.format(Date(m.timestamp))).append("]\n")
            // Provenance line: mode, calibration, mic and capture details.
            val provenance = buildList {
                m.mode?.let { add("mode=${it}") }
                if (m.calibrated) add("mic-calibrated")
                micDescriptor(m.micLabel, m.micKind)?.let { add("mic=" + it) }
                // A sweep count of 1 or null is left out; only counts above 1 are listed.
                m.sweepCount?.takeIf { it > 1 }?.let { add("$it sweeps averaged") }
                m.probeSnrDb?.let { add("probe SNR=%.0f dB".format(Locale.US, it)) }
                m.linkLatencyMs?.let { add("link latency=%.0f ms".format(Locale.US, it)) }
                // Clock drift is listed only when |drift| >= 1 ppm.
                m.clockDriftPpm?.takeIf { abs(it) >= 1f }
                    ?.let { add("clock drift=%+.0f ppm".format(Locale.US, it)) }
            }
            // When no provenance entries exist, the whole line is skipped, so no blank line
            // appears.
            if (provenance.isNotEmpty()) sb.append(provenance.joinToString(", ")).append('\n')
            // A flatness of 2.34 prints as "±2.3"; the extension frequencies are rounded to whole
            // hertz.
            sb.append(
                "flatness ±%.1f dB (200 Hz–10 kHz), bass extension %.0f Hz, treble extension %.0f Hz (-10 dB)\n"
                    .format(Locale.US, m.flatnessDb, m.bassExtensionHz, m.trebleExtensionHz),
            )
            // The RT60 line appears only when a value exists, with the method in parentheses after
            // it when known.
            m.rt60Seconds?.let {
                sb.append("RT60=%.2f s".format(Locale.US, it))
                m.rt60Method?.let { method -> sb.append(" ($method)") }
                sb.append('\n')
            }
            // Comparing with true treats a null humDetected the same as false.
            if (m.humDetected == true) {
                sb.append("room hum detected")
                m.humFundamentalHz?.let { sb.append(" at %.0f Hz (mains)".format(Locale.US, it)) }
                sb.append(" — low-frequency THD may be inflated by it\n")
            }
            sb.append("response (1/6-oct smoothed, freqHz:dB): ")
            // Smoothing runs over the whole magnitude array before sampling, so each printed point
            // reflects its neighbours rather than one raw bin. The result is indexed by freqs
            // indices, so it must be at least as long as freqs.
            val curve = ResponseAnalyzer.smooth(m.magsDb, 1f / 6f)
            // Aims at about 48 points. With 480 bins the step is 10 (48 points); with 500 it is
            // still 10, giving 50 points; with 30 bins, 30/48 = 0 is raised to 1 and all 30 print.
            val step = (m.freqs.size / 48).coerceAtLeast(1)
            for (i in m.freqs.indices step step) {
                sb.append(m.freqs[i].roundToInt())
                    .append(':').append("%.1f".format(Locale.US, curve[i]))
                    .append(' ')
            }
            sb.append('\n')
            if (m.thdFreqs.isNotEmpty()) {
                sb.append("THD (freqHz:percent): ")
                // Aims at about 12 THD points. With 100 bins the step is 8, giving indices 0, 8,
                // …, 96, which is 13 points. thdPercent is read at thdFreqs indices, so it must be
                // at least as long.
                val thdStep = (m.thdFreqs.size / 12).coerceAtLeast(1)
                for (i in m.thdFreqs.indices step thdStep) {
                    sb.append(m.thdFreqs[i].roundToInt()).append(':')
                        .append("%.2f".format(Locale.US, m.thdPercent[i])).append(' ')
                }
                sb.append('\n')
            }
            // Reflection-gated curve, listed only at and above gateValidHz.
            val gated = m.gatedCurve
            val gateValid = m.gateValidHz
            // Both the gated curve and its validity limit are needed; if either is null, the
            // section is omitted.
            if (gated != null && gateValid != null) {
                sb.append("anechoic-like (reflection-gated, valid ≥ %.0f Hz, freqHz:dB): ".format(Locale.US, gateValid))
                val gatedCurve = ResponseAnalyzer.smooth(gated, 1f / 6f)
                // Reuses the main curve's step so the gated points land on the same frequencies;
                // bins below gateValid are skipped, so this line usually has fewer points.
                for (i in m.freqs.indices step step) {
                    if (m.freqs[i] >= gateValid) {
                        sb.append(m.freqs[i].roundToInt())
                            .append(':').append("%.1f".format(Locale.US, gatedCurve[i]))
                            .append(' ')
                    }
                }
                sb.append('\n')
            }
            // Group-delay summary: the peak |delay| in the 100 Hz–10 kHz band.
            val gd = m.groupDelayMs
            if (gd != null) {
                var peak = 0f
                var peakHz = 0f
                // Looping only to the shorter length keeps the index in range when the two arrays
                // differ in size.
                val count = minOf(gd.size, m.freqs.size)
                for (i in 0 until count) {
                    val f = m.freqs[i]
                    // The band edges are inclusive. The strict comparison keeps the first bin
                    // reaching the maximum when values tie.
                    if (f in 100f..10000f && abs(gd[i]) > peak) {
                        peak = abs(gd[i])
                        peakHz = m.freqs[i]
                    }
                }
                // Because peak starts at 0, the line is omitted when no in-band bin exists or all
                // delays are zero.
                if (peak > 0f) sb.append(
                    "peak group delay ≈ %.1f ms near %.0f Hz\n".format(Locale.US, peak, peakHz),
                )
            }
            // Coherence: share of the 50 Hz–15 kHz bins with coherence >= 0.9.
            val coh = m.coherence
            if (coh != null) {
                val count = minOf(m.freqs.size, coh.size)
                var inBand = 0
                var good = 0
                for (i in 0 until count) {
                    if (m.freqs[i] in 50f..15000f) {
                        inBand++
                        if (coh[i] >= 0.9f) good++
                    }
                }
                // The inBand guard avoids dividing by zero. With 183 good bins out of 200 in band,
                // 91.5 rounds to 92%.
                if (inBand > 0) sb.append(
                    "coherence: %d%% of 50 Hz–15 kHz is high-confidence (≥0.9)\n"
                        .format(Locale.US, (good * 100f / inBand).roundToInt()),
                )
            }
        }
        return sb.toString()
    }

    // ---- OpenAI-compatible (OpenAI, and most OpenAI-compatible endpoints) ----

    internal suspend fun openAi(config: AiConfig, system: String, messages: List<ChatMessage>): String {
        // The system text goes in as the first message with role "system", since this format has
        // no separate system field.
        val body = JSONObject()
            .put("model", config.model)
            .put(
                "messages",
                JSONArray().apply {
                    put(JSONObject().put("role", "system").put("content", system))
                    messages.forEach { put(JSONObject().put("role", it.role).put("content", it.content)) }
                },
            )
        // trimEnd removes trailing slashes, so a base ending in "/v1/" still yields
        // ".../v1/chat/completions" without a double slash.
        val json = post(
            "${config.baseUrl.trimEnd('/')}/chat/completions",
            mapOf("Authorization" to "Bearer ${config.apiKey}"),
            body,
        )
        // Only the first choice is read. A missing key makes the getX calls throw a JSONException
        // instead of returning empty text.
        return json.getJSONArray("choices").getJSONObject(0)
            .getJSONObject("message").getString("content")
    }

    /** SSE streaming variant of [openAi]: emits each `choices[0].delta.content` chunk. */
    private suspend fun openAiStream(
        config: AiConfig,
        system: String,
        messages: List<ChatMessage>,
        onDelta: (String) -> Unit,
    ): String {
        // Same body as openAi plus "stream": true, which makes the server answer with server-sent
        // events.
        val body = JSONObject()
            .put("model", config.model)
            .put("stream", true)
            .put(
                "messages",
                JSONArray().apply {
                    put(JSONObject().put("role", "system").put("content", system))
                    messages.forEach { put(JSONObject().put("role", it.role).put("content", it.content)) }
                },
            )
        return httpScope("${config.baseUrl.trimEnd('/')}/chat/completions") { conn ->
            conn.prepareJson("POST", mapOf("Authorization" to "Bearer ${config.apiKey}"), body, PROVIDER_CONNECT_TIMEOUT_MS, "text/event-stream")
            // Reading responseCode sends the request. On a non-2xx status the error stream, which
            // may be null, is read and cut to 300 characters.
            val code = conn.responseCode
            if (code !in 200..299) {
                val err = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                throw AiException("HTTP $code: ${err.take(300)}")
            }
            val sb = StringBuilder()
            conn.inputStream.bufferedReader().use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    // Lines other than "data:" payloads (blank separators, event or comment lines)
                    // are ignored.
                    if (!line.startsWith("data:")) continue
                    // Drops the five-character "data:" prefix; trim removes the optional space
                    // after it.
                    val data = line.substring(5).trim()
                    if (data.isEmpty()) continue
                    // The "[DONE]" sentinel ends the loop even if the connection stays open.
                    if (data == "[DONE]") break
                    // Chunks that fail to parse are skipped silently. Deltas without content, such
                    // as a role-only first chunk, give "" from optString and are skipped as well.
                    val delta = runCatching { JSONObject(data) }.getOrNull()
                        ?.optJSONArray("choices")?.optJSONObject(0)
                        ?.optJSONObject("delta")?.optString("content")
                    if (!delta.isNullOrEmpty()) {
                        sb.append(delta)
                        onDelta(delta)
                    }
                }
            }
            // The returned text equals the concatenation of every chunk passed to onDelta.
            sb.toString()
        }
    }

    // ---- Anthropic Messages API ----

    internal suspend fun claude(config: AiConfig, system: String, messages: List<ChatMessage>): String {
        // The system text goes in its own top-level field rather than as a message, and max_tokens
        // caps the reply at 3000 tokens.
        val body = JSONObject()
            .put("model", config.model)
            .put("max_tokens", 3000)
            .put("system", system)
            .put(
                "messages",
                JSONArray().apply {
                    messages.forEach { put(JSONObject().put("role", it.role).put("content", it.content)) }
                },
            )
        // Authentication uses the x-api-key header plus an anthropic-version header instead of a
        // Bearer token.
        val json = post(
            "${config.baseUrl.trimEnd('/')}/v1/messages",
            mapOf("x-api-key" to config.apiKey, "anthropic-version" to "2023-06-01"),
            body,
        )
        val content = json.getJSONArray("content")
        val sb = StringBuilder()
        // The reply is a list of typed blocks; only "text" blocks are joined, in order, and all
        // others are dropped.
        for (i in 0 until content.length()) {
            val block = content.getJSONObject(i)
            if (block.optString("type") == "text") sb.append(block.optString("text"))
        }
        return sb.toString()
    }

    // ---- Google Gemini ----

    internal suspend fun gemini(config: AiConfig, system: String, messages: List<ChatMessage>): String {
        val body = JSONObject()
            .put("system_instruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", system))))
            .put(
                "contents",
                JSONArray().apply {
                    // Gemini knows only "user" and "model", so "assistant" maps to "model" and
                    // every other role, "system" included, maps to "user".
                    messages.forEach {
                        put(
                            JSONObject()
                                .put("role", if (it.role == "assistant") "model" else "user")
                                .put("parts", JSONArray().put(JSONObject().put("text", it.content))),
                        )
                    }
                },
            )
        // The model name is part of the URL path; the key goes in a header rather than the query
        // string.
        val json = post(
            config.baseUrl.trimEnd('/') + "/v1beta/models/" + config.model + ":generateContent",
            mapOf("x-goog-api-key" to config.apiKey),
            body,
        )
        // Only the first candidate is read; the text of all its parts is joined, and parts without
        // text add "".
        val parts = json.getJSONArray("candidates").getJSONObject(0)
            .getJSONObject("content").getJSONArray("parts")
        val sb = StringBuilder()
        for (i in 0 until parts.length()) sb.append(parts.getJSONObject(i).optString("text"))
        return sb.toString()
    }

    /** POST a JSON body; non-2xx responses surface as [AiException]. */
    internal suspend fun post(url: String, headers: Map<String, String>, body: JSONObject): JSONObject =
        httpScope(url) { conn ->
            exchange(conn, headers, body)
        }

    /**
     * The lambda turns a failed status into an AiException in the same "HTTP code: first 300
     * characters" form that openAiStream uses.
     */
    private fun exchange(conn: HttpURLConnection, headers: Map<String, String>, body: JSONObject): JSONObject {
        conn.prepareJson("POST", headers, body, PROVIDER_CONNECT_TIMEOUT_MS)
        return conn.readJson { code, text -> AiException("HTTP $code: ${text.take(300)}") }
    }
}
