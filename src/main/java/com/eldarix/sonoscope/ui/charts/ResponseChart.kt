/*
 * Draws frequency-response curves on a Compose Canvas, with a logarithmic frequency axis from 20
 * Hz to 20 kHz and a linear dB axis that is sized to fit the data. The composable scans every
 * series to fix the Y range. It maps points through logFrac and a clamped linear yf, then draws
 * grids, curves and tick labels, and finally the cursor readout. The only remembered state is the
 * cursor position: drag and tap handlers set it and a double tap clears it. nearestIndex and the
 * two Hz formatters feed the cursor readout and the tick labels, and ChartLegend shows a
 * dot-and-label row for the same series.
 */
package com.eldarix.sonoscope.ui.charts

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

@Composable
fun ResponseChart(
    series: List<ResponseSeries>,
    modifier: Modifier = Modifier,
    yUnit: String = "dB",
) {
    val colors = LocalChartColors.current
    val density = LocalDensity.current
    // Cursor position in canvas pixels, or null for no cursor; it survives recomposition and stays
    // put after the finger lifts.
    var cursorX by remember { mutableStateOf<Float?>(null) }

    val textSizePx = with(density) { TEXT_SIZE_SP.sp.toPx() }
    // Both paints are rebuilt only when the colors or the pixel text size change. labelPaint's
    // textAlign is changed during drawing, so each use sets it first.
    val labelPaint = remember(colors, textSizePx) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.label.toArgb()
            textSize = textSizePx
        }
    }
    val valuePaint = remember(colors, textSizePx) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.ink.toArgb()
            textSize = textSizePx * 1.1f
        }
    }

    Canvas(
        modifier = modifier
            // 绘图区用 surface 底色。
            .background(colors.surface, RoundedCornerShape(12.dp))
            .pointerInput(Unit) {
                // 按住并横向拖动，竖线和每条曲线的标记 + 读数跟随手指。
                detectDragGestures(
                    onDragStart = { cursorX = it.x },
                    onDrag = { change, _ -> cursorX = change.position.x },
                )
            }
            .pointerInput(Unit) {
                // Kept in its own pointerInput so the tap detector runs alongside the drag
                // detector above.
                detectTapGestures(
                    onDoubleTap = {
                        // 双击隐藏游标。
                        cursorX = null
                    },
                    onTap = { offset ->
                        // 单击也能看读数：手指抬起后 cursor 保持。
                        cursorX = offset.x
                    },
                )
            },
    ) {
        // With no series nothing is drawn, so only the rounded background from the modifier shows.
        if (series.isEmpty()) return@Canvas

        // 绘图区矩形（去掉 padding 后的 plot 区）。
        val pad = PADDING_DP.dp.toPx()
        // The left margin is wider to leave room for the right-aligned dB labels, and the bottom
        // margin holds the frequency labels.
        val left = PAD_LEFT_DP.dp.toPx()
        val right = size.width - pad
        val top = pad
        val bottom = size.height - PAD_BOTTOM_DP.dp.toPx()
        val w = right - left
        val h = bottom - top

        // X 轴是对数刻度，刻度位置按
        //   xf(f) = left + w·(ln(f/FMIN) / ln(FMAX/FMIN))
        // 算。

        // 自适应 Y 轴：扫全部曲线，取 min/max，上下各留 1 dB，向 5 dB 取整。
        // Y 方向为线性 dB 刻度，无需对数。
        var yMin = Float.MAX_VALUE
        // Starting from opposite extremes means the first finite sample sets both bounds; infinite
        // and NaN samples are skipped.
        var yMax = -Float.MAX_VALUE
        for (s in series) {
            for (v in s.magsDb) {
                if (!v.isInfinite() && !v.isNaN()) {
                    yMin = min(yMin, v); yMax = max(yMax, v)
                }
            }
        }
        // Still inverted means no finite sample was found, so a fixed range of -20 to 10 dB is
        // used.
        if (yMin > yMax) { yMin = -20f; yMax = 10f }
        // Example: data from -3.2 to 6.4 gives a top of ceil(7.4/5)·5 = 10 and a bottom of
        // floor(-4.2/5)·5 = -5. That span of 15 is under 20, so it is recentred on 2.5 to give
        // -7.5 to 12.5, and the step is 5.
        var yMaxRaw = ceil((yMax + 1f) / 5f) * 5f
        var yMinRaw = floor((yMin - 1f) / 5f) * 5f
        // 总跨度最多 50 dB；不足 20 dB 时以中点向两边扩到 20 dB。
        yMinRaw = max(yMinRaw, yMaxRaw - 50f)
        // The 50 dB cap raises the bottom edge, so deep dips are drawn pinned to the floor by yf's
        // clamp.
        if (yMaxRaw - yMinRaw < 20f) {
            val mid = (yMaxRaw + yMinRaw) / 2f
            yMaxRaw = mid + 10f; yMinRaw = mid - 10f
        }
        val yMaxFinal = yMaxRaw
        val yMinFinal = yMinRaw
        // A span of up to 30 dB uses 5 dB gridlines; wider spans use 10 dB.
        val yStep = if (yMaxFinal - yMinFinal <= 30f) 5f else 10f

        // Y / X 映射（lerp 版本）。
        fun xf(f: Float): Float = left + w * logFrac(f)
        // Values are clamped into range, so out-of-range points sit on the plot border. yMaxFinal
        // maps to top and yMinFinal to bottom.
        fun yf(db: Float): Float {
            val clamped = db.coerceIn(yMinFinal, yMaxFinal)
            return top + h * (1f - (clamped - yMinFinal) / (yMaxFinal - yMinFinal))
        }

        // 频率网格：次要刻度用 grid 色，主要刻度用 axis 色。
        // —— 次要刻度 ——
        for (f in MINOR_FREQ) {
            drawLine(colors.grid, Offset(xf(f), top), Offset(xf(f), bottom), strokeWidth = 1f)
        }
        // —— 主要刻度 ——
        for (f in MAJOR_FREQ) {
            drawLine(colors.axis, Offset(xf(f), top), Offset(xf(f), bottom), strokeWidth = 1f)
        }

        // Y 网格（等距——对数 X 轴不影响 dB 坐标）。
        var y = yMinFinal
        // The 0.01 slack keeps the top gridline from being lost to float rounding.
        while (y <= yMaxFinal + 0.01f) {
            drawLine(colors.grid, Offset(left, yf(y)), Offset(right, yf(y)), strokeWidth = 1f)
            y += yStep
        }
        // 绘图区框线。
        drawLine(colors.axis, Offset(left, top), Offset(left, bottom), strokeWidth = 1.5f)
        drawLine(colors.axis, Offset(left, bottom), Offset(right, bottom), strokeWidth = 1.5f)

        // 每条曲线；遇到非有限值时断开路径。
        series.forEach { s ->
            val path = Path()
            var moved = false
            // Walks the indices of freqs and reads magsDb at the same index. A non-finite value
            // clears moved, so the next finite point starts a new subpath and leaves a gap.
            for (i in s.freqs.indices) {
                val v = s.magsDb[i]
                if (v.isInfinite() || v.isNaN()) { moved = false; continue }
                // xf is not clamped, so frequencies outside 20 Hz to 20 kHz land outside the plot
                // area.
                val x = xf(s.freqs[i])
                val yy = yf(v)
                if (moved) path.lineTo(x, yy) else { path.moveTo(x, yy); moved = true }
            }
            drawPath(path, s.color, style = Stroke(width = LINE_W_DP.dp.toPx()))
        }

        // 频率刻度标签（只写主要刻度）。
        labelPaint.textAlign = Paint.Align.CENTER
        for (f in MAJOR_FREQ) {
            // Each label is centred on its tick, with its baseline 5 dp above the canvas bottom.
            drawContext.canvas.nativeCanvas.drawText(
                formatHzShort(f), xf(f), size.height - 5.dp.toPx(), labelPaint,
            )
        }
        // Y 刻度标签。
        labelPaint.textAlign = Paint.Align.RIGHT
        var ylabel = yMinFinal
        while (ylabel <= yMaxFinal + 0.01f) {
            // Shifting the baseline down by 0.35 of the text size roughly centres the digits on
            // their gridline.
            drawContext.canvas.nativeCanvas.drawText(
                ylabel.roundToInt().toString(),
                left - 4.dp.toPx(),
                yf(ylabel) + textSizePx * 0.35f,
                labelPaint,
            )
            ylabel += yStep
        }

        // —— 竖线 cursor + 各曲线掉点 ——
        cursorX?.let { cx ->
            val cxClamped = cx.coerceIn(left, right)
            // The cursor is clamped so a touch in the margins still snaps to the plot edge.
            drawLine(colors.label, Offset(cxClamped, top), Offset(cxClamped, bottom), strokeWidth = 1.5f)

            // 反查频率：logFrac 的逆运算。
            val vFrac = (cxClamped - left) / w
            // This inverts logFrac. Since FMAX/FMIN is 1000, f = 20·1000^frac; for example, frac
            // 0.5 gives about 632 Hz.
            val freqAtCursor = (1000.0.pow(vFrac.toDouble())).toFloat() * FMIN_LOCAL

            // 顶部写频率读数。
            val labelY = top + textSizePx * 1.4f
            // In the left 60% of the plot the readout sits just right of the cursor. Further right
            // it moves to the plot's left edge so the text stays inside the canvas.
            val labelX = if (vFrac < 0.6f) cxClamped + 8.dp.toPx() else left + 8.dp.toPx()
            drawContext.canvas.nativeCanvas.drawText(
                formatHzLong(freqAtCursor), labelX, labelY, valuePaint,
            )

            // 每条曲线在此频率处的读数 + 节点圆点。
            var dy = labelY + textSizePx * 1.4f
            series.forEach { s ->
                val idx = nearestIndex(s.freqs, freqAtCursor)
                // -1 means the cursor frequency lies outside this series' sampled range, so the
                // series gets no dot and no readout row.
                if (idx >= 0) {
                    val yv = s.magsDb[idx]
                    // Non-finite samples are skipped without advancing dy, so the readout rows
                    // stay packed together.
                    if (!yv.isInfinite() && !yv.isNaN()) {
                        val nx = xf(s.freqs[idx])
                        val ny = yf(yv)
                        drawCircle(s.color, radius = DOT_RADIUS_DP.dp.toPx(), center = Offset(nx, ny))
                        // 图例圆点 + 读数文字。
                        drawCircle(s.color, radius = (DOT_RADIUS_DP - 1f).dp.toPx(),
                            center = Offset(labelX + (DOT_RADIUS_DP - 1f).dp.toPx(), dy - textSizePx * 0.35f))
                        // String.format uses the default locale, so the decimal separator can
                        // differ by device.
                        drawContext.canvas.nativeCanvas.drawText(
                            String.format("%.1f $yUnit", yv),
                            labelX + 10.dp.toPx(),
                            dy,
                            valuePaint,
                        )
                        dy += textSizePx * 1.4f
                    }
                }
            }
        }
    }
}

/**
 * Returns -1 for an empty array, or when f lies outside the range set by the first and last
 * entries. Otherwise it scans linearly for the smallest log10 distance, which matches spacing on
 * the log axis; on a tie the earlier index wins. Example: for freqs 100 and 200 with f = 141, the
 * distances are 0.149 and 0.152, so it returns 0.
 */
fun nearestIndex(freqs: FloatArray, f: Float): Int {
    if (freqs.isEmpty()) return -1
    if (f < freqs.first() || f > freqs.last()) return -1
    var best = 0
    var bestDist = Float.MAX_VALUE
    for (i in freqs.indices) {
        val d = abs(log10(freqs[i]) - log10(f))
        if (d < bestDist) { bestDist = d; best = i }
    }
    return best
}

/**
 * These two constants set both ends of the X axis for logFrac and the cursor inversion; 1 kHz
 * falls at about 0.566 of the width.
 */
private const val FMIN_LOCAL = 20f
private const val FMAX_LOCAL = 20_000f

/** logFrac(f) ∈ [0, 1]：20 Hz → 0，20 kHz → 1，1 kHz → log(50)/log(1000) */
private fun logFrac(f: Float): Float =
    (ln(f / FMIN_LOCAL) / ln(FMAX_LOCAL / FMIN_LOCAL)).toFloat()

/**
 * Values below 999.5 are shown as rounded integers. Otherwise the value is shown in kHz, as a
 * whole number when the tenths digit rounds to zero: 2000 gives "2k", 1500 gives "1.5k" and 999.6
 * gives "1k".
 */
fun formatHzShort(hz: Float): String {
    if (hz < 999.5f) return hz.roundToInt().toString()
    val khz = hz / 1000f
    return if ((khz * 10).roundToInt() % 10 == 0) "${khz.roundToInt()}k" else "%.1fk".format(khz)
}

/** 低于 999.5 Hz 显示整数 "Hz"，否则显示两位小数的 "kHz"。 */
fun formatHzLong(hz: Float): String = if (hz < 999.5f) {
    "${hz.roundToInt()} Hz"
} else {
    "%.2f kHz".format(hz / 1000f)
}

@Composable
fun ChartLegend(series: List<ResponseSeries>, modifier: Modifier = Modifier) {
    // One entry per series, each a 10 dp dot and a single-line label, spaced 14 dp apart. A Row
    // does not wrap, so extra entries run past its width.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        series.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).background(s.color, CircleShape))
                Text(s.label, modifier = Modifier.padding(start = 5.dp),
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/** 主要频率刻度。 */
private val MAJOR_FREQ = floatArrayOf(20f, 50f, 100f, 200f, 500f, 1_000f, 2_000f, 5_000f, 10_000f, 20_000f)
/** 次要网格更细的频率刻度。 */
private val MINOR_FREQ = floatArrayOf(30f, 40f, 60f, 80f, 300f, 400f, 600f, 800f, 3_000f, 4_000f, 6_000f, 8_000f)

/**
 * Sizes in dp, with text in sp, converted to pixels with the current density when drawing.
 */
private const val PADDING_DP = 10f
private const val PAD_LEFT_DP = 36f
private const val PAD_BOTTOM_DP = 18f
private const val TEXT_SIZE_SP = 10
private const val LINE_W_DP = 2f
private const val DOT_RADIUS_DP = 4f
