package com.eldarix.sonoscope.ui.charts

import android.graphics.Paint
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.eldarix.sonoscope.ui.theme.ChartColors

/**
 * Draw callback for the THD chart canvas; hands the captured chart state to
 * the chart's drawing routine.
 */
class ThdChartLambda0(
    val values: FloatArray,
    val colors: ChartColors,
    val xTicks: FloatArray,
    val yTicks: FloatArray,
    val labelPaint: Paint,
    val minDb: Float,
    val maxDb: Float,
    val threshold: Float,
    val leftPad: Float,
    val bottomPad: Float,
    val cursorState: MutableState<*>,
    val cursorPaint: Paint,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        scope.drawThdChartContent(
            values, colors, xTicks, yTicks, labelPaint, minDb, maxDb, threshold,
            leftPad, bottomPad, cursorState, cursorPaint,
        )
    }
}
