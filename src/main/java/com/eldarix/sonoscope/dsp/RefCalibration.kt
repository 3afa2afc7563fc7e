package com.eldarix.sonoscope.dsp

import java.util.Locale
import kotlin.math.*

/**
 * Derives a microphone calibration from two captures of the same signal, one by a reference
 * microphone and one by the target: the smoothed target − reference difference, leveled to zero
 * mean over the mid band.
 */
object RefCalibration {

    /** Deviations beyond this flag the result as implausible. */
    private const val SANITY_DB = 25f

    // band whose mean difference is removed from the gains
    private const val MID_LO = 500f
    private const val MID_HI = 2000f

    class Result(
        /** Smoothed target − reference difference, leveled to the mid band, dB. */
        val gainsDb: FloatArray,
        /** Reference sensitivity factor shifted by the mid-band mean difference, dB. */
        val sensFactorDb: Float?,
        val maxDeviationDb: Float,
        val implausible: Boolean
    )

    /** Both inputs are on the [ResponseAnalyzer.logFreqs] grid (bin i ↔ "freq i"). */
    fun derive(
        refDb: FloatArray,
        targetDb: FloatArray,
        refSensFactorDb: Float?,
        smoothingOctave: Float = 1f / 6f
    ): Result {
        /**
         * Only the common prefix is compared, and logFreqs must have at least nBins entries.
         */
        val nBins = minOf(refDb.size, targetDb.size)
        val diff = FloatArray(nBins) { targetDb[it] - refDb[it] }
        val smoothed = ResponseAnalyzer.smooth(diff, smoothingOctave)

        // level the curve to zero mean over the mid band
        var sum = 0f
        var n = 0
        for (i in 0 until nBins) {
            // Both mid-band limits are inclusive.
            if (ResponseAnalyzer.logFreqs[i] in MID_LO..MID_HI) { sum += smoothed[i]; n++ }
        }
        /**
         * With no grid point between 500 and 2000 Hz the curve is left unleveled.
         */
        val meanLevel = if (n > 0) sum / n else 0f
        val gains = FloatArray(nBins) { smoothed[it] - meanLevel }

        var maxDev = 0f
        /**
         * Measured after leveling, so a constant level offset between the microphones never marks
         * the result implausible.
         */
        for (g in gains) maxDev = max(maxDev, abs(g))
        return Result(
            gains,
            refSensFactorDb?.plus(meanLevel),   // shift the reference sensitivity by the mid-band level
            maxDev,
            maxDev > SANITY_DB
        )
    }

    /** Calibration file text: header comments, optional sensitivity factor, then frequency/gain pairs. */
    fun toFileText(result: Result, refName: String, targetName: String): String {
        return buildString {
            append("* SonoScope derived microphone calibration\n")
            append("* Target: ").append(targetName).append('\n')
            append("* Reference: ").append(refName).append('\n')
            result.sensFactorDb?.let {
                // Locale.US forces a '.' decimal separator whatever the device locale, so the
                // numbers read the same everywhere.
                append(String.format(Locale.US, "\"Sens Factor =%.3fdB\"\n", it))
            }
            for (i in result.gainsDb.indices) {
                append(String.format(Locale.US, "%.2f %.3f\n", ResponseAnalyzer.logFreqs[i], result.gainsDb[i]))
            }
        }
    }
}
