/*
 * Drives a continuous signal player from UI state: each setting lives in a state flow and is also
 * pushed straight to the player, so changes take effect while it plays. toggle either stops, or
 * copies every current setting plus the fixed amplitude into the player before starting it, so a
 * fresh start never uses stale values.
 */
package com.eldarix.sonoscope.ui.screens

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.eldarix.sonoscope.audio.ContinuousPlayer
import com.eldarix.sonoscope.dsp.SignalGenerator

import kotlinx.coroutines.flow.MutableStateFlow

class GeneratorViewModel(app: Application) : AndroidViewModel(app) {
    private val player = ContinuousPlayer(app)

    val playing = MutableStateFlow(false)
    val type = MutableStateFlow(SignalGenerator.Continuous.Type.SINE)
    val frequencyHz = MutableStateFlow(1000.0)
    val sweepF1 = MutableStateFlow(20.0)
    val sweepF2 = MutableStateFlow(20000.0)
    val sweepSeconds = MutableStateFlow(5)

    // Amplitude is not user-controllable: a fixed output level.
    private val fixedAmp = 0.25f

    fun toggle() {
        if (playing.value) stop() else {
            player.type = type.value
            player.frequencyHz = frequencyHz.value
            player.setSweep(sweepF1.value, sweepF2.value, sweepSeconds.value.toDouble())
            player.amplitude = fixedAmp
            player.start()
            playing.value = true
        }
    }

    fun stop() {
        player.stop()
        playing.value = false
    }

    fun setType(t: SignalGenerator.Continuous.Type) { type.value = t; player.type = t }
    fun setFrequency(hz: Double) { frequencyHz.value = hz; player.frequencyHz = hz }
    fun setSweepF1(hz: Double) { sweepF1.value = hz; pushSweep() }
    fun setSweepF2(hz: Double) { sweepF2.value = hz; pushSweep() }
    fun setSweepSeconds(sec: Int) { sweepSeconds.value = sec; pushSweep() }

    /**
     * Both sweep bounds and the duration are always sent together, so changing one re-sends the
     * other two.
     */
    private fun pushSweep() =
        player.setSweep(sweepF1.value, sweepF2.value, sweepSeconds.value.toDouble())

    /**
     * Stopping here keeps playback from outliving the view model.
     */
    override fun onCleared() = stop()
}
