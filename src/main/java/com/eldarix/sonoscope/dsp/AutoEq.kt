package com.eldarix.sonoscope.dsp

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Suggests parametric peaking filters that pull a measured response toward a flat (or gently
 * tilted) target. Peaks are cut freely; dips are lifted only gently, never below the bass
 * roll-off knee, and less where the speaker already distorts.
 */
object AutoEq {
    enum class Note { BOOST_CAPPED_THD, BELOW_ROLLOFF }

    /** One peaking (PK) filter; [note] says why it differs from a plain correction. */
    class Filter(val fcHz: Float, val gainDb: Float, val q: Float, val note: Note? = null)

    /** The filters, the response predicted after them, and the bass knee below which nothing is boosted. */
    class Fit(val filters: List<Filter>, val correctedDb: FloatArray, val kneeHz: Float?)

    private const val FS = 48_000.0          // the filters are evaluated as 48 kHz biquads, as EQ APO runs them
    private const val MAX_FILTERS = 10
    private const val TOLERANCE_DB = 1.5f    // "within ±1.5 dB of the target — no filters needed"
    private const val MAX_CUT_DB = 12f
    private const val MAX_BOOST_DB = 6f
    private const val THD_HIGH_PCT = 5f      // boosts where THD reaches this are capped
    private const val THD_BOOST_DB = 2f
    private const val KNEE_DROP_DB = 6f      // the bass knee: first point 6 dB under the target below 200 Hz
    private const val SUB_HZ = 60f           // sub-bass starts here; corrected only when allowed
    private const val F_MAX = 12_000f
    private const val TILT_DB_PER_OCT = -0.8f

    fun fit(
        freqs: FloatArray,
        magsDb: FloatArray,
        withTilt: Boolean,
        thdFreqs: FloatArray?,
        thdPercent: FloatArray?,
        allowSubCorrection: Boolean,
    ): Fit {
        val n = minOf(freqs.size, magsDb.size)
        val target = FloatArray(n) { if (withTilt) TILT_DB_PER_OCT * log2(freqs[it] / 1000f) else 0f }
        // Level the target to the response over 500 Hz–2 kHz.
        var off = 0f; var cnt = 0
        for (i in 0 until n) if (freqs[i] in 500f..2000f) { off += magsDb[i] - target[i]; cnt++ }
        if (cnt > 0) for (i in 0 until n) target[i] += off / cnt

        // Bass knee: going down from 200 Hz, the first point that falls KNEE_DROP_DB under the target.
        var kneeHz: Float? = null
        for (i in n - 1 downTo 0) {
            if (freqs[i] > 200f) continue
            if (magsDb[i] - target[i] < -KNEE_DROP_DB) { kneeHz = freqs[minOf(i + 1, n - 1)]; break }
        }
        val fLo = if (allowSubCorrection) freqs.firstOrNull() ?: 20f else SUB_HZ

        val corrected = magsDb.copyOf(n)
        val blocked = BooleanArray(n) { freqs[it] < fLo || freqs[it] > F_MAX }
        val filters = ArrayList<Filter>()
        while (filters.size < MAX_FILTERS) {
            // Largest remaining deviation from the target.
            var best = -1; var bestDev = 0f
            for (i in 0 until n) {
                val d = corrected[i] - target[i]
                if (!blocked[i] && abs(d) > abs(bestDev)) { best = i; bestDev = d }
            }
            if (best < 0 || abs(bestDev) <= TOLERANCE_DB) break
            // Width: where the deviation falls to half its peak on either side.
            var lo = best; var hi = best
            while (lo > 0 && (corrected[lo - 1] - target[lo - 1]) * bestDev > bestDev * bestDev / 2) lo--
            while (hi < n - 1 && (corrected[hi + 1] - target[hi + 1]) * bestDev > bestDev * bestDev / 2) hi++
            for (i in lo..hi) blocked[i] = true
            val fc = freqs[best]
            // Edges halfway (on the log axis) to the first points outside the half-height span.
            val fl = if (lo > 0) sqrt(freqs[lo] * freqs[lo - 1]) else freqs[lo]
            val fh = if (hi < n - 1) sqrt(freqs[hi] * freqs[hi + 1]) else freqs[hi]
            val octaves = log2(fh / fl).coerceAtLeast(0.1f)
            val q = (sqrt(2f.pow(octaves)) / (2f.pow(octaves) - 1f)).coerceIn(0.5f, 8f)
            var gain = -bestDev
            var note: Note? = null
            if (gain > 0f) {
                if (kneeHz != null && fc < kneeHz) continue          // no boosts below the roll-off
                gain = minOf(gain, MAX_BOOST_DB)
                val thd = thdAt(fc, thdFreqs, thdPercent)
                if (thd != null && thd >= THD_HIGH_PCT && gain > THD_BOOST_DB) {
                    gain = THD_BOOST_DB; note = Note.BOOST_CAPPED_THD
                }
            } else {
                gain = maxOf(gain, -MAX_CUT_DB)
                if (kneeHz != null && fc < kneeHz) note = Note.BELOW_ROLLOFF
            }
            val f = Filter(fc, gain, q, note)
            filters += f
            for (i in 0 until n) corrected[i] += peakingDb(f, freqs[i])
        }
        filters.sortBy { it.fcHz }
        return Fit(filters, corrected, kneeHz)
    }

    /** Magnitude (dB) of an RBJ peaking biquad at [f]. */
    fun peakingDb(filter: Filter, f: Float): Float {
        val a = 10.0.pow(filter.gainDb / 40.0)
        val w0 = 2 * PI * filter.fcHz / FS
        val alpha = sin(w0) / (2 * filter.q)
        val b0 = 1 + alpha * a; val b1 = -2 * cos(w0); val b2 = 1 - alpha * a
        val a0 = 1 + alpha / a; val a2 = 1 - alpha / a
        val w = 2 * PI * f / FS
        val c1 = cos(w); val s1 = sin(w); val c2 = cos(2 * w); val s2 = sin(2 * w)
        val nr = b0 + b1 * c1 + b2 * c2; val ni = -(b1 * s1 + b2 * s2)
        val dr = a0 + b1 * c1 + a2 * c2; val di = -(b1 * s1 + a2 * s2)
        return (10 * log10((nr * nr + ni * ni) / (dr * dr + di * di))).toFloat()
    }

    /** THD (%) at [f], interpolated; null without THD data. */
    private fun thdAt(f: Float, thdFreqs: FloatArray?, thdPercent: FloatArray?): Float? {
        if (thdFreqs == null || thdPercent == null || thdFreqs.isEmpty()) return null
        val j = thdFreqs.indexOfFirst { it >= f }
        return when {
            j < 0 -> thdPercent.last()
            j == 0 -> thdPercent.first()
            else -> {
                val t = (f - thdFreqs[j - 1]) / (thdFreqs[j] - thdFreqs[j - 1])
                thdPercent[j - 1] * (1 - t) + thdPercent[j] * t
            }
        }
    }

    /** Plain list, one filter a line. */
    fun asText(filters: List<Filter>): String = filters.mapIndexed { i, f ->
        String.format(Locale.US, "%d. PK %.0f Hz %+.1f dB Q %.2f", i + 1, f.fcHz, f.gainDb, f.q)
    }.joinToString("\n")

    /** Equalizer APO config: a preamp that keeps the largest boost from clipping, then the filters. */
    fun asEqApo(filters: List<Filter>): String = buildString {
        val boost = filters.maxOfOrNull { it.gainDb }?.coerceAtLeast(0f) ?: 0f
        append(String.format(Locale.US, "Preamp: %.1f dB\n", 0f - boost))
        filters.forEachIndexed { i, f ->
            append(String.format(Locale.US, "Filter %d: ON PK Fc %.0f Hz Gain %.1f dB Q %.2f\n", i + 1, f.fcHz, f.gainDb, f.q))
        }
    }
}
