/*
 * Draws a THD-versus-frequency plot on a Compose Canvas, with log-scaled axes for 20 Hz–20 kHz and
 * 0.1–100 %. Grid, border, the curve, the tick labels and an optional touch cursor are drawn in
 * that order, so later layers paint over earlier ones. Drags and taps store a raw x position in
 * cursorX, and double-tap clears it. The draw block turns that x back into a frequency, picks the
 * nearest sample and prints its THD value.
 */
package com.eldarix.sonoscope.ui.charts

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldarix.sonoscope.ui.theme.LocalChartColors
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow

/** Curva de THD vs frecuencia con eje X logarítmico y eje Y logarítmico (0,1–100%). */
@Composable
fun ThdChart(
    freqs: FloatArray,
    thdPercent: FloatArray,
    modifier: Modifier = Modifier,
) {
    val c = LocalChartColors.current
    val density = LocalDensity.current
    // Raw pointer x in canvas pixels, or null when no cursor is shown; it is clamped to the plot
    // only at draw time, so touches in the margins still land on an edge.
    var cursorX by remember { mutableStateOf<Float?>(null) }

    val tickPx = with(density) { 10.sp.toPx() }

    // Both paints are rebuilt only when the chart colors or the tick text size change, not on
    // every recomposition.
    val tickPaint = remember(c, tickPx) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = c.label.toArgb()
            textSize = tickPx
        }
    }

    val valuePaint = remember(c, tickPx) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = c.ink.toArgb()
            textSize = 1.1f * tickPx
        }
    }

    // xOf and yOf map these bounds exactly onto the plot edges, and the cursor readout inverts the
    // same frequency range.
    val fMin = 20f; val fMax = 20_000f
    val yMin = 0.1f; val yMax = 100f
    val tickFreqs = floatArrayOf(20f, 50f, 100f, 200f, 500f, 1_000f, 2_000f, 5_000f, 10_000f, 20_000f)

    Canvas(
        modifier = modifier
            .background(c.surface, RoundedCornerShape(12.dp))
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = { cursorX = it.x },
                    onDrag = { change, _ -> cursorX = change.position.x },
                )
            }
            .pointerInput(Unit) {
                // A tap places the cursor and a double-tap hides it; this handler runs beside the
                // drag handler above.
                detectTapGestures(
                    onDoubleTap = { cursorX = null },
                    onTap = { cursorX = it.x },
                )
            }
    ) {
        // The left and bottom margins leave room for the Y and X tick labels drawn outside the
        // plot box.
        val plotLeft  = 40.dp.toPx()
        val plotRight = size.width - 10.dp.toPx()
        val plotTop   = 8.dp.toPx()
        val plotBot   = size.height - 18.dp.toPx()

        // Log-scale position: 1 kHz gives ln(50)/ln(1000) ≈ 0.566 of the plot width.
        fun xOf(hz: Float) = plotLeft + (plotRight - plotLeft) *
            (ln(hz / fMin) / ln(fMax / fMin))
        // Percent is clamped first, so out-of-range values sit on the top or bottom edge; 1 %
        // gives (0 − (−1)) / 3 = 1/3, which puts it two thirds of the way down.
        fun yOf(pct: Float) =
            plotTop + (plotBot - plotTop) * (1f - (log10(pct.coerceIn(yMin, yMax)) - log10(yMin)) /
                    (log10(yMax) - log10(yMin)))

        // Rejilla
        tickFreqs.forEach { f ->
            drawLine(c.grid, Offset(xOf(f), plotTop), Offset(xOf(f), plotBot), strokeWidth = 1f)
        }
        val tickLevels = floatArrayOf(0.1f, 1f, 10f, 100f)
        tickLevels.forEach { pct ->
            drawLine(c.grid, Offset(plotLeft, yOf(pct)), Offset(plotRight, yOf(pct)), strokeWidth = 1f)
        }

        // Borde
        drawLine(c.axis, Offset(plotLeft, plotTop), Offset(plotLeft, plotBot), strokeWidth = 1.5f)
        drawLine(c.axis, Offset(plotLeft, plotBot), Offset(plotRight, plotBot), strokeWidth = 1.5f)

        // Curva THD
        val path = Path()
        var started = false
        // thdPercent is indexed with the indices of freqs, so it must be at least as long.
        for (i in freqs.indices) {
            // A missing (non-finite) value leaves a gap; the curve resumes at the next point.
            if (!thdPercent[i].isFinite()) { started = false; continue }
            val x = xOf(freqs[i])
            val y = yOf(thdPercent[i])
            if (!started) { path.moveTo(x, y); started = true } else path.lineTo(x, y)
        }
        drawPath(path, c.thd, style = Stroke(
            width = 2.dp.toPx(),
        ))

        // Etiquetas X
        tickPaint.textAlign = Paint.Align.CENTER
        // textAlign is shared paint state, so it is set again before each label group: centered
        // under the X ticks, right-aligned against the Y axis.
        tickFreqs.forEach { f ->
            drawContext.canvas.nativeCanvas.drawText(
                formatHzShort(f), xOf(f), size.height - 5.dp.toPx(), tickPaint
            )
        }
        // Etiquetas Y
        tickPaint.textAlign = Paint.Align.RIGHT
        val yLabels = mapOf(0.1f to "0.1%", 1f to "1%", 10f to "10%", 100f to "100%")
        yLabels.forEach { (pct, label) ->
            drawContext.canvas.nativeCanvas.drawText(
                label, plotLeft - 4.dp.toPx(), yOf(pct) + 0.35f * tickPx, tickPaint
            )
        }

        // Cursor táctil
        cursorX?.let { rawX ->
            val cx = rawX.coerceIn(plotLeft, plotRight)
            drawLine(
                c.label,
                Offset(cx, plotTop), Offset(cx, plotBot),
                strokeWidth = 1.5f,
            )
            // Inverse of xOf: the plot midpoint (frac 0.5) gives 20 × 1000^0.5 ≈ 632 Hz.
            val frac = (cx - plotLeft) / (plotRight - plotLeft)
            val hz = fMin * (fMax / fMin).pow(frac)
            // Past 60 % of the width the readout moves to the left edge, so it is not clipped on
            // the right.
            val tx = if (frac < 0.6f) cx + 8.dp.toPx() else plotLeft + 8.dp.toPx()
            var ty = plotTop + tickPx * 1.4f
            drawContext.canvas.nativeCanvas.drawText(formatHzLong(hz), tx, ty, valuePaint)
            // A negative index skips the marker and the THD text, leaving only the frequency
            // readout.
            val idx = nearestIndex(freqs, hz)
            if (idx >= 0 && !thdPercent[idx].isInfinite() && !thdPercent[idx].isNaN()) {
                val thdVal = thdPercent[idx]
                drawCircle(c.thd, 4.dp.toPx(), Offset(xOf(freqs[idx]), yOf(thdVal)))
                ty += tickPx * 1.4f
                // Values under 1 % get two decimals (0.456 → "0.46%") and larger ones get one
                // (3.21 → "3.2%").
                val label = if (thdVal < 1f) "%.2f%%".format(thdVal) else "%.1f%%".format(thdVal)
                drawContext.canvas.nativeCanvas.drawText(label, tx, ty, valuePaint)
            }
        }
    }
}
