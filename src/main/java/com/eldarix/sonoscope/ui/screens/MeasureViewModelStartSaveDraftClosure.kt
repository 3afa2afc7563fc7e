/*
 * Suspend wrapper around one store call; the scope is not used.
 */
package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.dsp.AnalysisResult
import kotlinx.coroutines.CoroutineScope

/** Saves the given result as the measurement draft. */
internal class MeasureViewModelStartSaveDraftClosure(
    private val model: MeasureViewModel,
    private val result: AnalysisResult,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Returns only once saveDraft completes, and any exception from the store reaches the caller.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        model.store.saveDraft(result)
    }
}
