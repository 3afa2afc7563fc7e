/*
 * Runs noise analysis on one ambient segment at the given rate, checking the hum candidate
 * frequencies, and returns a profile or null.
 */
package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.dsp.NoiseAnalyzer
import kotlinx.coroutines.CoroutineScope

internal class MeasureViewModelRunSweepAmbientClosure(
    private val segment: FloatArray,
    private val fs: Int,
    private val humCandidates: IntArray,
) : suspend (CoroutineScope) -> NoiseAnalyzer.Profile? {
    override suspend fun invoke(scope: CoroutineScope): NoiseAnalyzer.Profile? {
        return NoiseAnalyzer.analyze(segment, fs, humCandidates)
    }
}
