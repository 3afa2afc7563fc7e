package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.ui.i18n.AppStrings
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The capture details of a measurement on one line (link latency · clock drift · probe SNR · sweeps · hum),
 * or null when none was stored. Clock drift is listed only when |drift| >= 1 ppm, one sweep is not worth a mention.
 */
fun latencyDriftLine(
    strings: AppStrings,
    linkLatencyMs: Float?,
    clockDriftPpm: Float?,
    probeSnrDb: Float?,
    sweepCount: Int?,
    humFundamentalHz: Float?,
): String? {
    val e = strings.ext
    val p = e.pipeline
    val parts = buildList {
        linkLatencyMs?.let { add("%s %.0f ms".format(e.linkLatencyLabel, it)) }
        clockDriftPpm?.takeIf { abs(it) >= 1f }?.let { add("%s %+.0f ppm".format(e.clockDriftLabel, it)) }
        probeSnrDb?.let { add("%s %.0f dB".format(p.snrLabel, it)) }
        sweepCount?.takeIf { it > 1 }?.let { add(p.sweepCountFmt.format(it)) }
        humFundamentalHz?.let { add(p.humDiagFmt.format(it.roundToInt())) }
    }
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}
