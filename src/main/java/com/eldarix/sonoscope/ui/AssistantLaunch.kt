package com.eldarix.sonoscope.ui

/**
 * One-shot handoff: a pending [Request] is set with [request] and read-and-cleared by [consume].
 */
object AssistantLaunch {
    class Request(
        val sessionId: String?,
        val measurementId: String,
        val prefill: String? = null,            // optional opening instruction
    )

    private var pending: Request? = null
    fun request(r: Request) { pending = r }
    /**
     * Returns the pending request at most once; a second call gets null until request is called
     * again.
     */
    fun consume(): Request? = pending.also { pending = null }
}
