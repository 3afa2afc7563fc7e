package com.eldarix.sonoscope.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldarix.sonoscope.audio.MicAnalyzer
import com.eldarix.sonoscope.audio.MicDevices
import com.eldarix.sonoscope.data.CalibrationStore
import com.eldarix.sonoscope.data.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * SPL meter: the analyzer's 1/3-octave bands, weighted (A/C/Z) and summed to one level,
 * plus the calibration offset. Leq is the energy average and max the loudest reading since reset.
 */
class SplViewModel(app: Application) : AndroidViewModel(app) {

    enum class Weighting { A, C, Z }

    /** Microphone analyzer */
    val analyzer = MicAnalyzer(app)

    private val settings = SettingsStore.get(app)
    private val calStore = CalibrationStore(app)

    val current = MutableStateFlow(0f)
    val leq = MutableStateFlow(0f)
    val maxSpl = MutableStateFlow(NO_MAX)   // NO_MAX = nothing recorded since reset
    val weighting = MutableStateFlow(Weighting.A)
    val offset = MutableStateFlow(settings.splOffset.value)

    /** Sensitivity (dB) of the active mic calibration, or null when none carries one. */
    val autoCalSens = MutableStateFlow<Float?>(null)

    // Energy sum and frame count behind Leq, since the last reset.
    private var energySum = 0.0
    private var frames = 0

    init {
        analyzer.onBands = { bands -> onFrame(bands) }
    }

    fun startMic() {
        analyzer.start(viewModelScope)
        viewModelScope.launch(Dispatchers.IO) {
            val sens = calStore.resolve(MicDevices.currentKey(getApplication()))?.sensFactorDb
            autoCalSens.value = sens
            // A newly seen sensitivity sets the offset once; moving the slider overrides it.
            if (sens != null && sens != settings.splAutoSens.value) {
                settings.setSplAutoSens(sens)
                setOffset(90f - sens)
            }
        }
    }

    fun stopMic() { analyzer.stop() }

    fun setWeighting(w: Weighting) { weighting.value = w }

    fun setOffset(db: Float) {
        offset.value = db
        settings.setSplOffset(db)
    }

    @Synchronized
    fun reset() {
        energySum = 0.0
        frames = 0
        leq.value = 0f
        maxSpl.value = NO_MAX
    }

    @Synchronized
    private fun onFrame(bandsDb: FloatArray) {
        val w = when (weighting.value) {
            Weighting.A -> A_DB
            Weighting.C -> C_DB
            Weighting.Z -> null
        }
        var power = 0.0
        for (b in bandsDb.indices) power += 10.0.pow((bandsDb[b] + (w?.get(b) ?: 0f)) / 10.0)
        val level = (10.0 * log10(power + 1e-12)).toFloat() + offset.value
        current.value = level
        energySum += 10.0.pow(level / 10.0)
        frames++
        leq.value = (10.0 * log10(energySum / frames)).toFloat()
        maxSpl.value = max(maxSpl.value, level)
    }

    override fun onCleared() { analyzer.onBands = null; stopMic() }

    companion object {
        const val NO_MAX = -999f

        /** IEC 61672 A-weighting at each band center, dB. */
        private val A_DB = FloatArray(MicAnalyzer.BAND_CENTERS.size) { i ->
            val f2 = MicAnalyzer.BAND_CENTERS[i].toDouble().pow(2)
            val ra = 12194.0.pow(2) * f2 * f2 /
                ((f2 + 20.6 * 20.6) * sqrt((f2 + 107.7 * 107.7) * (f2 + 737.9 * 737.9)) * (f2 + 12194.0.pow(2)))
            (20.0 * log10(ra) + 2.0).toFloat()
        }

        /** IEC 61672 C-weighting at each band center, dB. */
        private val C_DB = FloatArray(MicAnalyzer.BAND_CENTERS.size) { i ->
            val f2 = MicAnalyzer.BAND_CENTERS[i].toDouble().pow(2)
            val rc = 12194.0.pow(2) * f2 / ((f2 + 20.6 * 20.6) * (f2 + 12194.0.pow(2)))
            (20.0 * log10(rc) + 0.06).toFloat()
        }
    }
}
