/*
 * Suspend function of a scope that ignores the scope and passes the stored recording to the
 * model's measureRecording, returning its level snapshot.
 */
package com.eldarix.sonoscope.ui.screens

import kotlinx.coroutines.CoroutineScope

internal class MeasureViewModelCapturePassiveClosure(
    private val model: MeasureViewModel,
    private val rec: FloatArray,
) : suspend (CoroutineScope) -> MeasureViewModel.LevelSnapshot {
    override suspend fun invoke(scope: CoroutineScope): MeasureViewModel.LevelSnapshot =
        model.measureRecording(rec)
}
