package com.eldarix.sonoscope.data

/** One persisted chat message: its [role] ("user" / "assistant") and its text. */
data class StoredMessage(
    val role: String,
    val content: String,
)
