/*
 * Holds one model endpoint's provider, base URL, model name and user key, reports whether key and
 * model are filled in, and gives preset URLs and models per provider.
 */
package com.eldarix.sonoscope.ai

/**
 * 一套大模型端点的连接配置。
 */
class AiConfig(
    val provider: String,   // "openai" | "claude" | "gemini" | "deepseek"
    val baseUrl: String,    // 端点基址，如 https://api.openai.com/v1
    val model: String,      // 模型名
    val apiKey: String,     // 用户自带
) {
    /** 是否已填写 apiKey 与模型名。 */
    val isConfigured: Boolean
        get() = apiKey.isNotBlank() && model.isNotBlank()

    /**
     * Both lookups match only the exact lowercase provider strings; any other value, including
     * different casing, returns an empty string.
     */
    companion object {
        /** 各平台常用 baseUrl 预设。 */
        fun defaultBaseUrl(provider: String): String = when (provider) {
            "deepseek" -> "https://api.deepseek.com/v1"
            "openai" -> "https://api.openai.com/v1"
            "claude" -> "https://api.anthropic.com"
            "gemini" -> "https://generativelanguage.googleapis.com"
            else -> ""
        }

        // An empty result makes an AiConfig built with it report isConfigured as false.
        fun defaultModel(provider: String): String = when (provider) {
            "openai" -> "gpt-4o"
            "deepseek" -> "deepseek-chat"
            "claude" -> "claude-sonnet-4-5"
            "gemini" -> "gemini-2.5-flash"
            else -> ""
        }
    }
}
