/*
 * Builds one streaming chat body and tries each base from BackendClient.candidates in order,
 * handing deltas to onDelta; the first success is remembered for later calls.
 */
package com.eldarix.sonoscope.ai

import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** 托管 AI 流式对话：按候选基址依次尝试，只有未送达的失败才换下一个（POST 不重发）。 */
internal class BackendClientChatStreamClosure(
    private val messages: List<ChatMessage>,
    private val measurementContext: String,
    private val baseUrl: String,
    private val token: String,
    private val onDelta: (String) -> Unit,
) : suspend (CoroutineScope) -> BackendClient.ChatResult {

    override suspend fun invoke(scope: CoroutineScope): BackendClient.ChatResult {
        val body = BackendClient.chatBody(messages, measurementContext, stream = true)
        val bases = BackendClient.candidates(baseUrl)
        var previous: IOException? = null
        for ((index, base) in bases.withIndex()) {
            try {
                val result = httpScope("$base/api/ai/chat") { conn ->
                    BackendClient.streamExchange(conn, token, body, onDelta)
                }
                BackendClient.remember(base)
                return result
            } catch (e: IOException) {
                // Rethrows if the coroutine was cancelled, so a cancellation is not treated as a
                // reason to try another base.
                coroutineContext.ensureActive()
                // A failure on the last base, or one that may have reached the server, ends the
                // loop with that exception.
                if (index == bases.lastIndex || !BackendClient.neverDelivered(e)) throw e
                // Each new failure carries the previous one as suppressed, so the exception
                // finally thrown lists the earlier attempts.
                previous?.let { e.addSuppressed(it) }
                previous = e
            }
        }
        // Reached only when candidates returns no bases, because every iteration otherwise returns
        // or throws.
        throw IllegalStateException("no candidate bases")
    }
}
