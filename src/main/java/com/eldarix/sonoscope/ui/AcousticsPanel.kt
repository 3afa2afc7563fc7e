/*
 * Renders a collapsible panel of extra acoustic measurements from nullable inputs. A clickable
 * header row flips a saved expanded flag. Only while the panel is expanded does it lay out an RT60
 * readout, then optional phase and group-delay sections in that order. Each curve section appears
 * only when its array is non-null, and its chart is drawn only when unlocked is true; otherwise
 * the section header carries a LockChip given onLocked. Both charts use the same freqs array, and
 * all text and series colours come from the LocalStrings and LocalChartColors composition locals.
 */
package com.eldarix.sonoscope.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.eldarix.sonoscope.ui.charts.ResponseChart
import com.eldarix.sonoscope.ui.charts.ResponseSeries
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import com.eldarix.sonoscope.ui.theme.LocalChartColors

/**
 * 扩展声学面板：RT60 + 相位 + 群延迟。
 * - 默认折叠
 * - 相位 / 群延迟为 Pro 门控项；解锁态才出图，锁定态显示锁图标
 */
@Composable
fun AcousticsPanel(
    freqs: FloatArray,
    phase: FloatArray?,
    groupDelay: FloatArray?,
    rt60: Float?,
    rt60Method: String?,
    unlocked: Boolean,
    onLocked: () -> Unit
) {
    // If none of the three measurements exists, nothing is emitted, not even the header. If only
    // rt60 is null but a curve exists, the panel still shows and displays the invalid-RT60 text.
    if (phase == null && groupDelay == null && rt60 == null) return
    val s = LocalStrings.current
    val c = LocalChartColors.current
    // rememberSaveable keeps the open or closed choice across recomposition and configuration
    // changes such as rotation; it starts closed.
    var expanded by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 折叠头
        Row(
            Modifier.fillMaxWidth().clickable { expanded = !expanded },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all the remaining width, which pushes the arrow icon to
            // the row's end.
            androidx.compose.material3.Text(
                s.ext.acousticsTitle, modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall
            )
            Icon(
                if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null, tint = MaterialTheme.colorScheme.secondary
            )
        }
        if (expanded) {
            Spacer(Modifier.height(8.dp))

            // ── RT60 卡（免费，恒显示） ──────────────────────────────────
            androidx.compose.material3.Text(s.ext.rt60Title, style = MaterialTheme.typography.labelLarge)
            if (rt60 != null) {
                // Formats to two decimals with a seconds suffix, e.g. 0.4567 becomes "0.46 s".
                // String.format uses the default locale, so the decimal separator can be a comma.
                androidx.compose.material3.Text(
                    "%.2f s".format(rt60), style = MaterialTheme.typography.titleMedium
                )
                // rt60Caption is a format pattern that receives the method name; a null rt60Method
                // falls back to "T20".
                androidx.compose.material3.Text(
                    s.ext.rt60Caption.format(rt60Method ?: "T20"),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelSmall
                )
            } else {
                // The RT60 block is never hidden while expanded: a null rt60 swaps the number and
                // caption for this single text.
                androidx.compose.material3.Text(
                    s.ext.rt60Invalid, color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // ── 相位曲线（Pro 门控） ────────────────────────────────────
            if (phase != null) {
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    androidx.compose.material3.Text(
                        s.ext.phaseTitle, modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelLarge
                    )
                    // When locked, the section keeps its title and caption but shows no chart; the
                    // chip gets the same onLocked callback as the group-delay section.
                    if (!unlocked) LockChip(onLocked)
                }
                androidx.compose.material3.Text(
                    s.ext.phaseCaption, color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelSmall
                )
                if (unlocked) {
                    Spacer(Modifier.height(6.dp))
                    // A single-series chart, 160 dp tall, drawn in series2 colour with a degree
                    // unit and titled with the same string as the section header.
                    ResponseChart(
                        listOf(
                            ResponseSeries(s.ext.phaseTitle, c.series2, freqs, phase)
                        ),
                        modifier = Modifier.fillMaxWidth().height(160.dp),
                        yUnit = "°",
                    )
                }
            }

            // ── 群延迟曲线（Pro 门控） ────────────────────────────────────
            if (groupDelay != null) {
                // Spacing and layout mirror the phase section, so this section follows phase, or
                // follows RT60 directly when phase is null.
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    androidx.compose.material3.Text(
                        s.ext.groupDelayTitle, modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelLarge
                    )
                    if (!unlocked) LockChip(onLocked)
                }
                androidx.compose.material3.Text(
                    s.ext.groupDelayCaption, color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelSmall
                )
                if (unlocked) {
                    Spacer(Modifier.height(6.dp))
                    // Same chart layout as phase, but in series3 colour with a millisecond unit,
                    // so the two curves stay visually distinct.
                    ResponseChart(
                        listOf(
                            ResponseSeries(s.ext.groupDelayTitle, c.series3, freqs, groupDelay)
                        ),
                        modifier = Modifier.fillMaxWidth().height(160.dp),
                        yUnit = "ms",
                    )
                }
            }
        }
    }
}
