/*
 * Computes per-band signal-to-noise in dB for the newest recording against a noise profile.
 */
package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.dsp.NoiseAnalyzer
import kotlinx.coroutines.CoroutineScope

internal class MeasureViewModelRunSweepBandSnrClosure(
    private val recordings: ArrayList<FloatArray>,
    private val profile: NoiseAnalyzer.Profile,
    private val fs: Int,
) : suspend (CoroutineScope) -> FloatArray? {
    override suspend fun invoke(scope: CoroutineScope): FloatArray? {
        // last() throws NoSuchElementException on an empty list, so at least one recording must be
        // held.
        return NoiseAnalyzer.bandSnrDb(recordings.last(), profile, fs)
    }
}
