package com.eldarix.sonoscope.ui.charts

import android.graphics.Paint
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.eldarix.sonoscope.ui.theme.ChartColors

class ResponseChartLambda0(
    private val items: List<ResponseSeries>,
    private val colors: ChartColors,
    private val paint: Paint,
    private val ptPx: Float,
    private val visible: MutableState<BooleanArray>,
    private val labelPaint: Paint,
    private val yLabel: String,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        drawResponseChart(items, colors, paint, ptPx, visible, labelPaint, yLabel, drawScope)
    }
}
