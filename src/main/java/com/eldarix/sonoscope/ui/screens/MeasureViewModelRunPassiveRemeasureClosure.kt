/*
 * Suspend function that has the model capture a fresh passive recording of the given sample count,
 * returning its level snapshot.
 */
package com.eldarix.sonoscope.ui.screens

internal class MeasureViewModelRunPassiveRemeasureClosure(
    private val model: MeasureViewModel,
    private val samples: Int,
) : suspend () -> MeasureViewModel.LevelSnapshot {
    override suspend fun invoke(): MeasureViewModel.LevelSnapshot =
        model.capturePassive(samples)
}
