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
import kotlin.math.pow

/**
 * Frequency response of several time slices, each offset vertically into a stack.
 * `slices[t][bin]` is in dB, `timesMs[t]` is the time of slice `t`. Slice 0 sits lowest and is
 * drawn in front; later slices are shifted upward, drawn behind and faded. A single slice
 * gives a plain spectrum curve.
 *
 * Tap or drag places a cursor; double tap removes it. The cursor shows the frequency and the dB
 * of the first, middle and last slice at the nearest frequency bin, each marked with a dot on
 * its own curve.
 */
@Composable
fun WaterfallChart(
    freqs: FloatArray,
    slices: Array<FloatArray>,
    timesMs: FloatArray,
    modifier: Modifier = Modifier,
) {
    val colors = LocalChartColors.current
    val density = LocalDensity.current
    var cursorX by remember { mutableStateOf<Float?>(null) }

    val labelTextPx = with(density) { 10.sp.toPx() }
    // Keyed on colors and text size so the paints are rebuilt after a theme or density change.
    val labelPaint = remember(colors, labelTextPx) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colors.label.toArgb(); textSize = labelTextPx }
    }
    val readoutPaint = remember(colors, labelTextPx) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colors.ink.toArgb(); textSize = 1.1f * labelTextPx }
    }
    val majorHz = floatArrayOf(200f, 500f, 1_000f, 2_000f, 5_000f, 10_000f, 20_000f)

    Canvas(
        modifier
            .background(colors.surface, RoundedCornerShape(12.dp))
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = { cursorX = it.x },
                    onDrag = { change, _ -> cursorX = change.position.x },
                )
            }
            .pointerInput(Unit) {
                detectTapGestures(onTap = { cursorX = it.x }, onDoubleTap = { cursorX = null })
            }
    ) {
        // With no slices, nothing is drawn, not even the grid.
        if (slices.isEmpty()) return@Canvas
        val minHz = 200f
        val maxHz = 20_000f
        val dbMin = -35f
        val dbMax = 5f

        val padL = 14.dp.toPx()
        val padR = 40.dp.toPx()
        val padT = 10.dp.toPx()
        val padB = 18.dp.toPx()
        val plotW = (size.width - padL - padR)
        val plotH = (size.height - padT - padB)

        val n = slices.size
        // The top 45% of the plot height is spent on stacking, so each curve's dB range spans only
        // the remaining 55%.
        val stackShift = plotH * 0.45f
        // The n > 1 check avoids dividing by zero when there is one slice. For example, with 10
        // slices each later slice rises stackShift/9.
        val perSliceY = if (n > 1) stackShift / (n - 1) else 0f
        val baselineH = plotH - stackShift

        // Log frequency axis. For example, 2 kHz gives ln(10)/ln(100) = 0.5, so it lands mid-plot.
        fun xOf(hz: Float) = padL + plotW * (ln(hz / minHz) / ln(maxHz / minHz))
        // Maps dbMin at offset 0 to the plot bottom and dbMax to baselineH above it; values
        // outside -35..5 dB are clamped. For example, -15 dB sits halfway up baselineH, lifted
        // further by the slice's offset.
        fun yGlobal(db: Float, offset: Float) = padT + baselineH + stackShift - offset -
            (db.coerceIn(dbMin, dbMax) - dbMin) / (dbMax - dbMin) * baselineH

        // Grid.
        for (hz in majorHz) {
            val x = xOf(hz)
            drawLine(colors.grid, Offset(x, padT), Offset(x, padT + plotH), 1f)
        }

        // Back to front: the last slice first, so slice 0 ends up in front.
        for (idx in n - 1 downTo 0) {
            val offset = perSliceY * idx.toFloat()
            val line = Path()
            val fill = Path()
            var startX = 0f; var endX = 0f; var started = false
            for (i in freqs.indices) {
                val f = freqs[i]
                // Bins outside 200 Hz..20 kHz would map outside the plot, so they are skipped.
                if (f < minHz || f > maxHz) continue
                val x = xOf(f)
                val y = yGlobal(slices[idx][i], offset)
                if (!started) {
                    line.moveTo(x, y); fill.moveTo(x, y); startX = x; started = true
                } else {
                    line.lineTo(x, y); fill.lineTo(x, y)
                }
                endX = x
            }
            if (started) {
                // The fill closes down to this slice's own shifted baseline, not the plot bottom.
                val bottomY = padT + plotH - offset
                fill.lineTo(endX, bottomY); fill.lineTo(startX, bottomY); fill.close()
                // Opaque fill under the line hides the parts of the slices drawn earlier that lie
                // behind this one.
                drawPath(fill, colors.surface)
                // Slice 0 is fully opaque and the last slice drops to 0.45.
                val alpha = 1f - (if (n > 1) idx.toFloat() / (n - 1) else 0f) * 0.55f
                drawPath(line, colors.series1.copy(alpha = alpha), style = Stroke(width = 1.5f.dp.toPx()))
            }
        }

        drawLine(colors.axis, Offset(padL, padT + plotH), Offset(padL + plotW, padT + plotH), strokeWidth = 1.5f)

        // X axis labels.
        labelPaint.textAlign = Paint.Align.CENTER
        for (hz in majorHz) {
            drawContext.canvas.nativeCanvas.drawText(formatHzShort(hz), xOf(hz), size.height - 5.dp.toPx(), labelPaint)
        }

        // Time labels on the right for the first, middle and last slice.
        labelPaint.textAlign = Paint.Align.LEFT
        // distinct() keeps one label per slice when n is 1 or 2. For example, n = 2 gives [0, 1,
        // 1], which becomes [0, 1].
        val labeledSliceIndices = listOf(0, n / 2, n - 1).distinct()
        for (idx in labeledSliceIndices) {
            val offset = perSliceY * idx.toFloat()
            drawContext.canvas.nativeCanvas.drawText(
                "%.1f ms".format(timesMs.getOrElse(idx) { 0f }),
                padL + plotW + 4.dp.toPx(),
                padT + plotH - offset + labelPaint.textSize * 0.35f,
                labelPaint,
            )
        }

        // Cursor readout: frequency, then the labeled slices' dB at the nearest bin.
        cursorX?.let { xPx ->
            val clampedX = xPx.coerceIn(padL, padL + plotW)
            drawLine(colors.label, Offset(clampedX, padT), Offset(clampedX, padT + plotH), strokeWidth = 1.5f)
            val frac = (clampedX - padL) / plotW
            // Inverse of xOf. For example, frac 0.5 gives 2 kHz.
            val hz = minHz * (maxHz / minHz).pow(frac)
            // In the right 40% of the plot, the readout moves to the left edge so its text stays
            // inside the chart.
            val readoutX = if (frac < 0.6f) clampedX + 8.dp.toPx() else padL + 8.dp.toPx()
            var readoutY = padT + labelTextPx * 1.4f
            drawContext.canvas.nativeCanvas.drawText(formatHzLong(hz), readoutX, readoutY, readoutPaint)
            val bin = nearestIndex(freqs, hz)
            if (bin >= 0) {
                for (idx in labeledSliceIndices) {
                    // A slice shorter than freqs yields NaN here and is skipped below.
                    val db = slices[idx].getOrElse(bin) { Float.NaN }
                    if (db.isInfinite() || db.isNaN()) continue
                    val cx = xOf(freqs[bin])
                    val cy = yGlobal(db, perSliceY * idx.toFloat())
                    drawCircle(colors.series1, radius = 3.5f.dp.toPx(), center = Offset(cx, cy))
                    readoutY += labelTextPx * 1.4f
                    drawContext.canvas.nativeCanvas.drawText(
                        "%.1f ms: %.1f dB".format(timesMs.getOrElse(idx) { 0f }, db),
                        readoutX, readoutY, readoutPaint,
                    )
                }
            }
        }
    }
}
