/*
 * Draws a real-time analyzer bar chart on a Compose Canvas, where each bandsDb entry becomes a bar
 * and each peaksDb entry a thin peak tick. Both are mapped linearly from MicAnalyzer.FLOOR_DB at
 * the bottom to 0 dB at the top. RtaBarChart reads theme colours and density, builds a remembered
 * label Paint, then passes everything to drawBars. drawBars lays out equal-width bars inside fixed
 * margins, then draws in order a 20 dB grid with labels, the bars, the peak ticks, the sparse Hz
 * labels and the bottom axis.
 */
package com.eldarix.sonoscope.ui.charts

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldarix.sonoscope.audio.MicAnalyzer
import com.eldarix.sonoscope.ui.theme.ChartColors
import com.eldarix.sonoscope.ui.theme.LocalChartColors
import kotlin.math.roundToInt

/**
 * RTA bar chart: bars (band level) + peak-hold ticks, sparse band-centre frequency labels,
 * and a dB grid.
 */
@Composable
fun RtaBarChart(
    bandsDb: FloatArray,
    peaksDb: FloatArray,
    modifier: Modifier = Modifier,
) {
    val chartColors = LocalChartColors.current
    val density = LocalDensity.current
    val labelTextSizePx = with(density) { 9.sp.toPx() }

    // Label paint, remembered across recompositions.
    val labelPaint = remember(chartColors, labelTextSizePx) {
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = chartColors.label.toArgb()
            textSize = labelTextSizePx
            textAlign = android.graphics.Paint.Align.CENTER
        }
    }

    // Hz labels are drawn under these band indices (every third band).
    val labelIndices = setOf(2, 5, 8, 11, 14, 17, 20, 23, 26, 29)

    Canvas(
        modifier = modifier
            .background(chartColors.surface, RoundedCornerShape(12.dp)),
    ) {
        drawBars(
            bandsDb = bandsDb,
            peaksDb = peaksDb,
            labelIndices = labelIndices,
            labelPaint = labelPaint,
            minDb = MicAnalyzer.FLOOR_DB,
            maxDb = 0f,
            colors = chartColors,
            textSizePx = labelTextSizePx,
        )
    }
}

private fun DrawScope.drawBars(
    bandsDb: FloatArray,
    peaksDb: FloatArray,
    labelIndices: Set<Int>,
    labelPaint: android.graphics.Paint,
    minDb: Float,
    maxDb: Float,
    colors: ChartColors,
    textSizePx: Float,
) {
    val w = size.width
    val h = size.height
    // The left margin holds the dB labels and the bottom margin holds the Hz labels.
    val marginLeft = 30.dp.toPx()
    val marginRight = 8.dp.toPx()
    val marginTop = 8.dp.toPx()
    val marginBottom = 16.dp.toPx()
    val barArea = w - marginLeft - marginRight
    val barCount = bandsDb.size
    // This returns before the division below, so with no bands nothing is drawn, not even the grid
    // or axis.
    if (barCount == 0) return
    val gap = 2.dp.toPx()
    // Bars share the width left after the gaps; for example, 300 px across 10 bars with 4 px gaps
    // gives (300 − 36) / 10 = 26.4 px per bar.
    val barW = (barArea - gap * (barCount - 1)) / barCount

    // Clamps to [minDb, maxDb], then maps linearly so maxDb lands at marginTop and minDb at h −
    // marginBottom; a level halfway between them sits at half the plot height.
    fun yOf(db: Float): Float {
        val safe = db.coerceIn(minDb, maxDb)
        val t = (safe - minDb) / (maxDb - minDb)
        return marginTop + (h - marginTop - marginBottom) * (1f - t)
    }

    // dB labels are right-aligned against the left margin.
    val dbLabelPaint = Paint(labelPaint).apply { textAlign = Paint.Align.RIGHT }

    // Horizontal grid lines & labels every 20 dB.
    var d = minDb
    // Starts at the floor and steps up by 20, so a 0 dB line appears only if maxDb − minDb is a
    // multiple of 20.
    while (d <= maxDb) {
        drawLine(
            colors.grid,
            Offset(marginLeft, yOf(d)),
            Offset(w - marginRight, yOf(d)),
            strokeWidth = 1f,
        )
        // drawText's y is the baseline, so the 0.35 × text-size shift roughly centres each label
        // on its grid line.
        drawIntoCanvas { c ->
            c.nativeCanvas.drawText(
                d.roundToInt().toString(),
                marginLeft - 3.dp.toPx(),
                yOf(d) + 0.35f * textSizePx,
                dbLabelPaint,
            )
        }
        d += 20f
    }

    for (i in 0 until barCount) {
        val barLeft = marginLeft + i * (barW + gap)
        // Bar
        val topBar = yOf(bandsDb[i])
        // A level at or below the floor clamps to the bottom edge, and the bar is skipped rather
        // than drawn with zero height.
        if (topBar < h - marginBottom) {
            drawRoundRect(
                color = colors.series1,
                topLeft = Offset(barLeft, topBar),
                size = Size(barW, h - marginBottom - topBar),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            )
        }
        // Peak tick
        val peakY = yOf(peaksDb.getOrElse(i) { minDb })
        // The extra 1 px keeps ticks at the floor from drawing over the axis line.
        if (peakY < h - marginBottom - 1f) {
            drawLine(
                color = colors.series2,
                strokeWidth = 2f,
                start = Offset(barLeft, peakY),
                end = Offset(barLeft + barW, peakY),
            )
        }
        // Frequency labels (sparse).
        if (i in labelIndices) {
            // Each label is centred under its bar, with its baseline 4 dp above the bottom edge.
            drawIntoCanvas { c ->
                c.nativeCanvas.drawText(
                    formatHzShort(MicAnalyzer.BAND_CENTERS[i]),
                    barLeft + barW / 2f,
                    h - 4.dp.toPx(),
                    labelPaint,
                )
            }
        }
    }
    // Axis line.
    drawLine(
        color = colors.axis,
        strokeWidth = 1.5f,
        start = Offset(marginLeft, h - marginBottom),
        end = Offset(w - marginRight, h - marginBottom),
    )
}
