package com.eldarix.sonoscope.ui.charts

import android.graphics.Paint
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.eldarix.sonoscope.ui.theme.ChartColors

/**
 * Draw callback for the Compose Canvas waterfall; hands the captured chart
 * state to the chart's drawing routine.
 */
class WaterfallChartLambda0(
    val rows: Array<FloatArray>,
    val bins: FloatArray,
    val colors: ChartColors,
    val dbTicks: FloatArray,
    val minDb: Float,
    val maxDb: Float,
    val labelPaint: Paint,
    val freqTicks: FloatArray,
    val minFreq: Float,
    val maxFreq: Float,
    val leftPad: Float,
    val cursorState: MutableState<*>,
    val cursorPaint: Paint,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        scope.drawWaterfallChartContent(
            rows, bins, colors, dbTicks, minDb, maxDb, labelPaint, freqTicks,
            minFreq, maxFreq, leftPad, cursorState, cursorPaint,
        )
    }
}
