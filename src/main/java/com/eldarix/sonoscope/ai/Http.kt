package com.eldarix.sonoscope.ai

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject

const val CONNECT_TIMEOUT_MS = 15000
const val PROVIDER_CONNECT_TIMEOUT_MS = 20000
const val READ_TIMEOUT_MS = 120000

/**
 * Opens a connection to [url] and runs [block] on the IO dispatcher.
 * Cancelling the calling coroutine disconnects the connection so blocking I/O is aborted.
 */
suspend fun <T> httpScope(url: String, block: (HttpURLConnection) -> T): T = coroutineScope {
    val connection = URL(url).openConnection() as HttpURLConnection
    // Blocking socket reads may not respond to thread interrupts, so this sibling disconnects the
    // connection when the scope is cancelled.
    val closer = launch {
        try {
            awaitCancellation()
        } finally {
            runCatching { connection.disconnect() }
        }
    }
    try {
        runInterruptible(Dispatchers.IO) { block(connection) }
    } finally {
        // Cancelling the closer also runs its finally, so the connection is always disconnected
        // once block returns or throws; block must finish reading inside itself.
        closer.cancel()
    }
}

/** Prepare a request: JSON body + headers + timeouts, and an optional Accept header. */
fun HttpURLConnection.prepareJson(
    method: String,
    headers: Map<String, String>,
    body: JSONObject?,
    connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
    accept: String? = null,
) {
    requestMethod = method
    connectTimeout = connectTimeoutMs
    readTimeout = READ_TIMEOUT_MS
    setRequestProperty("Content-Type", "application/json")
    if (accept != null) setRequestProperty("Accept", accept)
    // Caller headers are set last, so they can override Content-Type and Accept.
    headers.forEach { (k, v) -> setRequestProperty(k, v) }
    if (body != null) {
        // doOutput must be set before outputStream is requested.
        doOutput = true
        outputStream.use { it.write(body.toString().toByteArray()) }
    }
}

/** Parse the response body as JSON, or throw the caller's error with the raw body attached. */
fun HttpURLConnection.readJson(error: (code: Int, body: String) -> Exception ): JSONObject {
    val code = responseCode
    // errorStream can be null, in which case raw is empty.
    val stream = if (code in 200..299) inputStream else errorStream
    val raw = stream?.bufferedReader()?.use { it.readText() } ?: ""
    if (code !in 200..299) throw error(code, raw)
    return JSONObject(raw)
}

/**
 * Walk an SSE stream, invoking [onEvent] with each parsed `data:` JSON object.
 * Stops on the terminal `[DONE]` sentinel, or when [onEvent] returns false.
 * Non-`data:` lines (event names, comments, blanks) are skipped.
 */
@Throws(IOException::class)
fun HttpURLConnection.forEachSseObject(onEvent: (JSONObject) -> Boolean) {
    inputStream.bufferedReader().use { reader ->
        var line = reader.readLine()
        while (line != null) {
            if (line.startsWith("data:")) {
                val data = line.substring(5).trim()
                if (data.isEmpty()) {
                    line = reader.readLine()
                    continue
                }
                if (data == "[DONE]") break
                // Data lines that aren't valid JSON objects are skipped without ending the stream.
                val obj = runCatching { JSONObject(data) }.getOrNull()
                if (obj != null && !onEvent(obj)) break
            }
            line = reader.readLine()
        }
    }
}
