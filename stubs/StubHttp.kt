// Shared plumbing for the stand-ins in stubs/ (BackendStub, AiProviderStub): a plain JDK HTTP server on
// 127.0.0.1 with a free port, and JSON/SSE helpers. Test and start-up code only; the app never links it.
package com.eldarix.sonoscope.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONObject

/** Starts [handle] on 127.0.0.1 with a port the system picks; every request runs on its own thread. */
internal fun startLoopbackServer(handle: (HttpExchange) -> Unit): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { ex ->
        try {
            handle(ex)
        } catch (e: Exception) {
            runCatching { ex.sendJson(500, JSONObject().put("error", "server_error").put("detail", e.toString())) }
        } finally {
            runCatching { ex.close() }
        }
    }
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
    server.start()
    return server
}

internal fun HttpServer.loopbackUrl(): String = "http://127.0.0.1:${address.port}"

internal fun HttpExchange.bodyJson(): JSONObject {
    val text = requestBody.readBytes().toString(Charsets.UTF_8)
    return if (text.isBlank()) JSONObject() else JSONObject(text)
}

internal fun HttpExchange.sendJson(status: Int, json: JSONObject) {
    val bytes = json.toString().toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}

/** Opens a `text/event-stream` response; each [SseWriter.data] call sends one `data:` event at once. */
internal fun HttpExchange.sendSse(block: (SseWriter) -> Unit) {
    responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
    sendResponseHeaders(200, 0)
    block(SseWriter(this))
}

internal class SseWriter(private val ex: HttpExchange) {
    fun data(payload: String) {
        ex.responseBody.write("data: $payload\n\n".toByteArray(Charsets.UTF_8))
        ex.responseBody.flush()
    }
}

/** Splits [text] into word-sized pieces (spaces kept) as a model would stream them. */
internal fun streamPieces(text: String): List<String> = Regex("\\S+\\s*|\\s+").findAll(text).map { it.value }.toList()

/** Number of measurement blocks the app attached to a system text (see AiClient.measurementContext). */
internal fun measurementCount(system: String): Int = Regex("""(?m)^\[MEASUREMENT """).findAll(system).count()

/** A reply built from the request: quotes the last user message and says what data came along. */
internal fun replyFor(who: String, model: String, lastUser: String, system: String): String =
    "$who ($model) read your message \"$lastUser\" with ${measurementCount(system)} attached measurement(s) " +
        "and ${system.length} characters of instructions."
