// Stand-in for the AI providers the app calls with the user's own key: OpenAI-compatible chat completions
// (`<base>/v1/chat/completions`, plain and SSE streaming; OpenAI, DeepSeek), Anthropic Messages (`<base>/v1/messages`)
// and Google Gemini generateContent (`<base>/v1beta/models/<model>:generateContent`). Each checks that its key header
// is there and builds its reply from the request: it quotes the last user message and counts the measurements
// attached to the system text.
package com.eldarix.sonoscope.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject

class AiProviderStub private constructor() {

    private val server: HttpServer = startLoopbackServer(::route)

    /** Base URL for `SettingsStore.setAiConfig`: "claude" and "gemini" use it as is, OpenAI-compatible ones
     *  take [openAiBaseUrl] (the `/v1` form of their presets). */
    val baseUrl: String = server.loopbackUrl()
    val openAiBaseUrl: String = "$baseUrl/v1"

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            ex.requestMethod != "POST" -> ex.sendJson(405, errorBody("method not allowed"))
            path == "/v1/chat/completions" -> openAi(ex)
            path == "/v1/messages" -> claude(ex)
            path.startsWith("/v1beta/models/") && path.endsWith(":generateContent") -> gemini(ex)
            else -> ex.sendJson(404, errorBody("no route $path"))
        }
    }

    private fun errorBody(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    private fun header(ex: HttpExchange, name: String): String? = ex.requestHeaders.getFirst(name)?.takeIf { it.isNotBlank() }

    private fun lastUser(messages: JSONArray, role: (JSONObject) -> String, text: (JSONObject) -> String): String =
        (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }.firstOrNull { role(it) == "user" }
            ?.let(text).orEmpty()

    private fun openAi(ex: HttpExchange) {
        // Any non-blank value after Bearer passes here, whereas the real OpenAI-compatible
        // services reject an unrecognised key with 401.
        if (header(ex, "Authorization")?.removePrefix("Bearer")?.isNotBlank() != true) {
            return ex.sendJson(401, errorBody("missing API key"))
        }
        val b = ex.bodyJson()
        val messages = b.optJSONArray("messages") ?: JSONArray()
        val system = (0 until messages.length()).map { messages.getJSONObject(it) }
            .filter { it.optString("role") == "system" }.joinToString("\n") { it.optString("content") }
        val model = b.optString("model")
        // The model name is echoed back without any check, while the real services reject a model
        // they don't offer.
        val reply = replyFor("OpenAI-compatible", model, lastUser(messages, { it.optString("role") }, { it.optString("content") }), system)
        if (!b.optBoolean("stream")) {
            val message = JSONObject().put("role", "assistant").put("content", reply)
            return ex.sendJson(200, JSONObject().put("model", model)
                .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop"))))
        }
        ex.sendSse { sse ->
            for (piece in streamPieces(reply)) {
                val delta = JSONObject().put("content", piece)
                sse.data(JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta))).toString())
            }
            sse.data("[DONE]")
        }
    }

    private fun claude(ex: HttpExchange) {
        if (header(ex, "x-api-key") == null || header(ex, "anthropic-version") == null) {
            return ex.sendJson(401, JSONObject().put("type", "error").put("error", JSONObject().put("message", "missing x-api-key or anthropic-version")))
        }
        // The stream field is never read, so a streaming request gets one whole JSON message,
        // unlike the Anthropic Messages API, which answers stream: true with server-sent events.
        val b = ex.bodyJson()
        val model = b.optString("model")
        val reply = replyFor("Claude", model, lastUser(b.optJSONArray("messages") ?: JSONArray(), { it.optString("role") }, { it.optString("content") }), b.optString("system"))
        ex.sendJson(200, JSONObject().put("type", "message").put("role", "assistant").put("model", model)
            .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", reply))))
    }

    private fun gemini(ex: HttpExchange) {
        if (header(ex, "x-goog-api-key") == null) return ex.sendJson(403, errorBody("missing x-goog-api-key"))
        val b = ex.bodyJson()
        val model = ex.requestURI.path.removePrefix("/v1beta/models/").removeSuffix(":generateContent")
        fun text(o: JSONObject?): String {
            val parts = o?.optJSONArray("parts") ?: return ""
            return (0 until parts.length()).joinToString("") { parts.getJSONObject(it).optString("text") }
        }
        val reply = replyFor("Gemini", model, lastUser(b.optJSONArray("contents") ?: JSONArray(), { it.optString("role") }, ::text), text(b.optJSONObject("system_instruction")))
        val content = JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", reply)))
        ex.sendJson(200, JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", content).put("finishReason", "STOP"))))
    }

    companion object {
        /** Starts a stand-in on 127.0.0.1 with a free port. */
        fun start(): AiProviderStub = AiProviderStub()
    }
}
