/*
 * Suspend function that first publishes a probing state and then runs a latency probe at the level
 * from settings, returning the probe or null.
 */
package com.eldarix.sonoscope.ui.screens

import android.app.Application
import com.eldarix.sonoscope.audio.LatencyProbe

internal class MeasureViewModelProbeRemeasureClosure(
    private val model: MeasureViewModel,
    private val app: Application,
) : suspend () -> LatencyProbe.Probe? {
    override suspend fun invoke(): LatencyProbe.Probe? {
        // The state is set before the probe starts, so it is visible for the whole measure call.
        model._state.value = MeasureViewModel.State.Running(MeasureViewModel.Phase.PROBING, -1f)
        return LatencyProbe.measure(
            app, levelDb = model.settings.measureLevelDb.value.toFloat(),
        )
    }
}
