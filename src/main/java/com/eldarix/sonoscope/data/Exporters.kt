/*
 * Turns an AnalysisResult into two export forms: CSV text, with commented header lines followed by
 * per-frequency rows, and a fixed-size chart bitmap. fromSaved rebuilds an AnalysisResult from a
 * SavedMeasurement, so stored measurements go through the same two exporters. Both csv and
 * renderPng take a separate smoothed array, read at the same indices as result.freqs.
 */
package com.eldarix.sonoscope.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.eldarix.sonoscope.audio.micDescriptor
import com.eldarix.sonoscope.dsp.AnalysisResult
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Exports measurement results as CSV text and as a rendered bitmap.
 */
object Exporters {

    /** Reconstructed AnalysisResult (only plot-relevant fields) for CSV/PNG. */
    fun fromSaved(m: SavedMeasurement) = AnalysisResult(
        freqs = m.freqs, magsDb = m.magsDb, thdFreqs = m.thdFreqs,
        thdPercent = m.thdPercent, flatnessDb = m.flatnessDb,
        bassExtensionHz = m.bassExtensionHz, trebleExtensionHz = m.trebleExtensionHz,
        false, false,
        mode = m.mode ?: "sweep", sourceLabel = m.sourceLabel,
        csdTimesMs = m.csdTimesMs, csdSlices = m.csdSlices,
        null,
        calibrated = m.calibrated, coherence = m.coherence,
        excessPhaseDeg = m.excessPhaseDeg, groupDelayMs = m.groupDelayMs,
        rt60Seconds = m.rt60Seconds, rt60Method = m.rt60Method,
        micLabel = m.micLabel, micKind = m.micKind)

    /**
     * magsDb and smoothed are read at every index of freqs, so each must be at least that long.
     * Locale.US keeps the decimal point a dot on any device, so it never clashes with the comma
     * column separator.
     */
    fun csv(result: AnalysisResult, smoothed: FloatArray): String = buildString {
        append("# SonoScope export\n")
        append("# mode: ").append(result.mode).append('\n')
        result.sourceLabel?.let { append("# source: ").append(it).append('\n') }
        append("# calibrated: ").append(result.calibrated).append('\n')
        micDescriptor(result.micLabel, result.micKind)?.let { append("# mic: ").append(it).append('\n') }
        append("# flatness_db: ").append("%.2f".format(Locale.US, result.flatnessDb)).append('\n')
        // The rt60 line appears only when rt60Seconds is set, with the method added in parentheses
        // when present, e.g. "# rt60_s: 0.45 (m)".
        result.rt60Seconds?.let { append("# rt60_s: ").append("%.2f".format(Locale.US, it))
            .apply { result.rt60Method?.let { m -> append(" (").append(m).append(')') } }.append('\n') }
        append("freq_hz,db_raw,db_smoothed\n")
        for (i in result.freqs.indices)
            append("%.2f,%.3f,%.3f\n".format(Locale.US, result.freqs[i], result.magsDb[i], smoothed[i]))
        // The THD table follows after a blank line and its own header, only when there are THD
        // points. thdPercent is read at each thdFreqs index.
        if (result.thdFreqs.isNotEmpty()) {
            append("\nthd_freq_hz,thd_percent\n")
            for (i in result.thdFreqs.indices)
                append("%.2f,%.4f\n".format(Locale.US, result.thdFreqs[i], result.thdPercent[i]))
        }
    }

    /** Fixed-style 1600×1000 bitmap of the smoothed frequency response. */
    fun renderPng(result: AnalysisResult, smoothed: FloatArray, title: String): Bitmap {
        val W = 1600; val H = 1000
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val bg = Color.parseColor("#FCFCFB"); val ink = Color.parseColor("#0B0B0B")
        val dim = Color.parseColor("#898781")
        c.drawColor(bg)
        val pl = 100f; val pr = 50f; val pt = 110f; val pb = 120f
        // The plot area spans x 100 to 1550 and y 110 to 880, and the margins leave room for the
        // title, the axis labels and the footer.
        val left = pl; val right = W - pr; val top = pt; val bot = H - pb
        val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; textSize = 44f }
        val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dim; textSize = 28f }
        val minor = Paint().apply { color = Color.parseColor("#E1E0D9"); strokeWidth = 2f }
        val major = Paint().apply { color = Color.parseColor("#C3C2B7"); strokeWidth = 3f }
        val curve = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#2A78D6"); strokeWidth = 5f; style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND }
        val fMin = 20f; val fMax = 20000f
        // Log-frequency axis: 20 Hz maps to x=100 and 20 kHz to x=1550. For 1 kHz, ln(50)/ln(1000)
        // ≈ 0.566, giving x ≈ 921.
        fun xOf(f: Float) = left + (right - left) *
            (ln(f / fMin) / ln(fMax / fMin))
        // Only finite values count toward the range. If none are finite, mn stays above mx and the
        // range falls back to -20..10 dB.
        var mn = Float.MAX_VALUE; var mx = -Float.MAX_VALUE
        for (v in smoothed) if (!v.isInfinite() && !v.isNaN()) { if (v < mn) mn = v
            if (v > mx) mx = v }
        if (mn > mx) { mn = -20f; mx = 10f }
        // The top of the range rounds max+1 up to a multiple of 5 and the bottom rounds min-1
        // down, and the span is capped at 50 dB below the top. E.g. mx=3.2, mn=-12.7 gives 5 and
        // -15. With mn=-80, yBot=-85 but yMin=5-50=-45.
        val yTop = (ceil((mx + 1f) / 5f) * 5f); val yBot = ((floor((mn - 1f) / 5f)) * 5f)
        val yMin = maxOf(yBot, yTop - 50f)
        // Keep at least a 20 dB span, centred on the data
        val (yA, yB) = if (yTop - yMin < 20f) ((yTop + yMin) / 2f + 10f) to ((yTop + yMin) / 2f - 10f)
            else yTop to yMin
        // Values are clamped into the range, so out-of-range points and infinities sit on the top
        // or bottom edge. yA maps to the top of the plot area and yB to the bottom.
        fun yOf(d: Float): Float {
            val dd = d.coerceIn(yB, yA)
            return top + (bot - top) * (1f - (dd - yB) / (yA - yB))
        }
        val ticks = floatArrayOf(20f, 50f, 100f, 200f, 500f, 1000f, 2000f, 5000f, 10000f, 20000f)
        val minorT = floatArrayOf(30f, 40f, 60f, 80f, 300f, 400f, 600f, 800f, 3000f, 4000f, 6000f, 8000f)
        for (f in minorT) c.drawLine(xOf(f), top, xOf(f), bot, minor)
        for (f in ticks) c.drawLine(xOf(f), top, xOf(f), bot, major)
        // Grid lines run every 5 dB for spans up to 30 dB and every 10 dB otherwise. The 0.01
        // tolerance keeps float drift from skipping the last line at yA.
        val step = if (yA - yB <= 30f) 5f else 10f
        var g = yB
        small.textAlign = Paint.Align.RIGHT
        while (g <= yA + 0.01f) { c.drawLine(left, yOf(g), right, yOf(g), minor)
            c.drawText("${g.roundToInt()}", left - 12f, yOf(g) + 10f, small); g += step }
        small.textAlign = Paint.Align.CENTER
        // Labels under 1 kHz show plain Hz, and higher ones show kHz with a "k", e.g. 2000 becomes
        // "2k".
        for (f in ticks) { val lab = if (f < 1000f) "${f.roundToInt()}" else "${(f / 1000f).roundToInt()}k"
            c.drawText(lab, xOf(f), bot + 44f, small) }
        c.drawLine(left, top, left, bot, major); c.drawLine(left, bot, right, bot, major)
        // Points are joined in array order, starting with moveTo at the first. An empty freqs
        // array gives an empty path and no curve.
        val p = Path()
        for (i in result.freqs.indices) {
            val x = xOf(result.freqs[i]); val y = yOf(smoothed[i])
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        c.drawPath(p, curve)
        txt.textAlign = Paint.Align.LEFT
        c.drawText(title, pl, 60f, txt)
        small.textAlign = Paint.Align.LEFT
        c.drawText("Flatness ±%.1f dB (200 Hz–10 kHz)   Bass −10 dB: %s   Treble −10 dB: %s   dB (relative)%s"
            .format(Locale.US, result.flatnessDb, hzText(result.bassExtensionHz),
                hzText(result.trebleExtensionHz), if (result.calibrated) "   mic-calibrated" else ""),
            pl, H - 45f, small)
        return bmp
    }

    /**
     * The 999.5 cutoff matches rounding, so 999.4 prints "999 Hz" while 999.6 prints "1.0 kHz"
     * rather than "1000 Hz".
     */
    private fun hzText(hz: Float) =
        if (hz < 999.5f) "${hz.roundToInt()} Hz" else "%.1f kHz".format(Locale.US, hz / 1000f)
}
