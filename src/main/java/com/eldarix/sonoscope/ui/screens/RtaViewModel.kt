/*
 * Drives a real-time analysis screen: a mic analyzer plus a continuous pink or white noise player,
 * whose source and level live in state flows. Stopping everything resets the source to OFF, and
 * this also runs when the view model is cleared.
 */
package com.eldarix.sonoscope.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldarix.sonoscope.audio.ContinuousPlayer
import com.eldarix.sonoscope.audio.MicAnalyzer
import com.eldarix.sonoscope.dsp.SignalGenerator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.pow

class RtaViewModel(app: Application) : AndroidViewModel(app) {

    /** 麥克風分析器 */
    val analyzer = MicAnalyzer(app)

    private val player = ContinuousPlayer(app)

    enum class Source { OFF, PINK, WHITE }

    val source = MutableStateFlow(Source.OFF)
    val levelDb = MutableStateFlow(-12f)   // 粉/白噪音音量另外調

    fun startMic() { analyzer.start(viewModelScope) }

    fun setSource(s: Source) {
        source.value = s
        when (s) {
            Source.OFF   -> player.stop()
            // The dB level becomes linear amplitude 10^(dB/20), so the default -12 dB gives about
            // 0.251; type and amplitude are set before start.
            Source.PINK  -> { player.type = SignalGenerator.Continuous.Type.PINK; player.amplitude = 10.0.pow(levelDb.value / 20.0).toFloat(); player.start() }
            Source.WHITE -> { player.type = SignalGenerator.Continuous.Type.WHITE; player.amplitude = 10.0.pow(levelDb.value / 20.0).toFloat(); player.start() }
        }
    }

    fun setLevel(db: Float) {
        levelDb.value = db
        player.amplitude = 10.0.pow(db / 20.0).toFloat()
    }

    fun stopAll() { analyzer.stop(); player.stop(); source.value = Source.OFF }
    override fun onCleared() { stopAll() }
}
