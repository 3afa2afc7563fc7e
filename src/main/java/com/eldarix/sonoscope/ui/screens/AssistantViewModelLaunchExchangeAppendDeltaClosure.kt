package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.data.ChatProject
import com.eldarix.sonoscope.data.StoredMessage
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the working transcript plus the partial assistant reply streamed so far.
 */
internal class AssistantViewModelLaunchExchangeAppendDeltaClosure(
    private val finalized: AtomicBoolean,
    private val model: AssistantViewModel,
    private val project: ChatProject,
    private val working: List<StoredMessage>,
    private val partial: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stores the partial reply unless the exchange has already been finalized; failures are ignored.
        // Holding [finalized] keeps the final store, which sets it under the same lock, from interleaving.
        synchronized(finalized) {
            // Checked inside the lock so the final store cannot land between this check and the
            // write.
            if (!finalized.get()) {
                // A failed partial write is dropped so streaming continues.
                runCatching {
                    model.persistMessages(
                        project.id,
                        working + StoredMessage("assistant", partial),
                    )
                }
            }
        }
    }
}
