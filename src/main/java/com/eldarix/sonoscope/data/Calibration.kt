package com.eldarix.sonoscope.data

import kotlin.math.ln

/**
 * A frequency-response correction curve: a gain in dB at each frequency.
 */
class Calibration(
    val name: String,
    val freqs: FloatArray,     // Hz, ascending
    val gainsDb: FloatArray,   // correction to add, same length
    /** Sensitivity factor in dB, if known. */
    val sensFactorDb: Float?,
) {
    /**
     * Gain (dB) at each of [targets] frequencies, interpolated on a log-frequency axis.
     * The segment search only moves forward, so [targets] are expected in ascending order.
     */
    fun gainsAt(targets: FloatArray): FloatArray {
        var j = 0
        return FloatArray(targets.size) { i ->
            val f = targets[i]
            // The cap keeps freqs[j + 1] in range, and j carries over between targets, so the scan
            // stays linear.
            while (j < freqs.size - 2 && freqs[j + 1] < f) j++
            when {
                // Outside the curve's range the end gain is held.
                f <= freqs.first() -> gainsDb.first()
                f >= freqs.last() -> gainsDb.last()
                else -> {
                    val f0 = freqs[j]
                    val f1 = freqs[j + 1]
                    // Example: f0 = 100, f1 = 1000, f = 316 gives t ≈ 0.5, the log midpoint.
                    val t = (ln(f / f0) / ln(f1 / f0)).toFloat()
                    gainsDb[j] * (1 - t) + gainsDb[j + 1] * t
                }
            }
        }
    }
}
