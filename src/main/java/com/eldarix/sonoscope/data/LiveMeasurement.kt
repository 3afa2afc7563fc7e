/*
 * Holds in memory the latest measurement and up to five recent ones, as state flows that observers
 * can collect. publish converts a result into a SavedMeasurement with a "live:" id taken from the
 * current time. It sets that as current and puts it at the front of recent, dropping the oldest
 * beyond five. get searches only recent, and markSaved clears current while leaving recent as it
 * is.
 */
package com.eldarix.sonoscope.data

import com.eldarix.sonoscope.dsp.AnalysisResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The most recent measured result, plus a short history of recent ones,
 * identified by ids with the "live:" prefix.
 */
object LiveMeasurement {
    private const val HISTORY = 5
    const val LIVE_PREFIX = "live:"

    private val _current = MutableStateFlow<SavedMeasurement?>(null)
    val current: StateFlow<SavedMeasurement?> = _current

    private val _recent = MutableStateFlow<List<SavedMeasurement>>(emptyList())
    val recent: StateFlow<List<SavedMeasurement>> = _recent

    fun publish(result: AnalysisResult, name: String) {
        val m = fromResult(result, name)
        _current.value = m
        // Assigning a new list, rather than changing the old one, gives the StateFlow a new value
        // to emit. The newest entry comes first.
        _recent.value = (listOf(m) + _recent.value).take(HISTORY)
    }

    /**
     * Returns null for ids that have fallen out of the five kept entries and for ids not made by
     * publish.
     */
    fun get(id: String): SavedMeasurement? = _recent.value.firstOrNull { it.id == id }

    /**
     * Only current is cleared, so the same measurement can still be found through get.
     */
    fun markSaved() { _current.value = null }

    /**
     * Only the prefix is checked, not whether the entry still exists.
     */
    fun isLiveId(id: String): Boolean = id.startsWith(LIVE_PREFIX)

    private fun fromResult(r: AnalysisResult, name: String): SavedMeasurement {
        // Ids come from milliseconds, so two publishes in the same millisecond share an id, and
        // get then finds the newer one first.
        val now = System.currentTimeMillis()
        return SavedMeasurement(
            id = "$LIVE_PREFIX$now",
            name = name,
            timestamp = now,
            freqs = r.freqs,
            magsDb = r.magsDb,
            thdFreqs = r.thdFreqs,
            thdPercent = r.thdPercent,
            flatnessDb = r.flatnessDb,
            bassExtensionHz = r.bassExtensionHz,
            trebleExtensionHz = r.trebleExtensionHz,
            null,
            mode = r.mode,
            sourceLabel = r.sourceLabel,
            calibrated = r.calibrated,
            csdTimesMs = r.csdTimesMs,
            csdSlices = r.csdSlices,
            coherence = r.coherence,
            excessPhaseDeg = r.excessPhaseDeg,
            groupDelayMs = r.groupDelayMs,
            rt60Seconds = r.rt60Seconds,
            rt60Method = r.rt60Method,
            linkLatencyMs = r.linkLatencyMs,
            clockDriftPpm = r.clockDriftPpm,
            probeSnrDb = r.probeSnrDb,
            sweepCount = r.sweepCount,
            humDetected = r.humDetected,
            humFundamentalHz = r.humFundamentalHz,
            gatedCurve = r.gatedCurve,
            gateMs = r.gateMs,
            gateValidHz = r.gateValidHz,
            micLabel = r.micLabel,
            micKind = r.micKind)
    }

}
