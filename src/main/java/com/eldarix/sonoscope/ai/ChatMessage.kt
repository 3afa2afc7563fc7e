package com.eldarix.sonoscope.ai

/** One chat turn sent to a model: [role] is "user", "assistant" or "system". */
class ChatMessage(val role: String, val content: String)
