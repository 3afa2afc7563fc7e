/*
 * Sends the chat as one non-streaming POST with the token and returns the reply text together with
 * any account update the response carries.
 */
package com.eldarix.sonoscope.ai

import kotlinx.coroutines.CoroutineScope

/** 托管 AI：发送对话与测量上下文，返回回复与更新后的账户（配额）。 */
internal class BackendClientChatClosure(
    private val baseUrl: String,
    private val token: String,
    private val messages: List<ChatMessage>,
    private val measurementContext: String,
) : suspend (CoroutineScope) -> BackendClient.ChatResult {

    override suspend fun invoke(scope: CoroutineScope): BackendClient.ChatResult {
        val body = BackendClient.chatBody(messages, measurementContext, stream = false)
        val res = BackendClient.post(baseUrl, "/api/ai/chat", token, body)
        // account is null when the response has no "account" object; a missing "reply" throws
        // JSONException.
        return BackendClient.ChatResult(
            res.getString("reply"),
            res.optJSONObject("account")?.let(BackendClient::parseAccount),
        )
    }
}
