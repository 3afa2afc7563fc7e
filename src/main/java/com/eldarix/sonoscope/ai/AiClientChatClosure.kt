/*
 * Picks the request builder from config.provider; any provider other than "claude" or "gemini",
 * including an empty string, goes through AiClient.openAi with the same system prompt and turns.
 */
package com.eldarix.sonoscope.ai

import kotlinx.coroutines.CoroutineScope

/** 根据当前配置发起一次多轮对话，返回助手回复文本。 */
internal class AiClientChatClosure(
    private val config: AiConfig,
    private val system: String,
    private val messages: List<ChatMessage>,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String = when (config.provider) {
        "claude" -> AiClient.claude(config, system, messages)
        "gemini" -> AiClient.gemini(config, system, messages)
        else     -> AiClient.openAi(config, system, messages)
    }
}
