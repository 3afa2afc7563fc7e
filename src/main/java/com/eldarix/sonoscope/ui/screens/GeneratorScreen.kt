/*
 * A signal generator screen. It reads the tone type, frequency, sweep range and duration as
 * StateFlows from GeneratorViewModel and writes every change back through that view model's
 * setters. A DisposableEffect stops playback when the screen leaves composition. The sliders work
 * on a log10 scale, so each frequency decade gets the same width.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldarix.sonoscope.dsp.SignalGenerator
import com.eldarix.sonoscope.ui.MediaVolumeSlider
import com.eldarix.sonoscope.ui.OutputStatusRow
import com.eldarix.sonoscope.ui.ScreenHeader
import com.eldarix.sonoscope.ui.charts.formatHzLong
import com.eldarix.sonoscope.ui.charts.formatHzShort
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

/** Common test tones the presets jump to. */
private val PRESETS_HZ = listOf(50.0, 100.0, 440.0, 1000.0, 5000.0, 10000.0)

/** Tone generator: sine, pink/white noise or a repeating sweep through the speaker. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GeneratorScreen(embedded: Boolean, model: GeneratorViewModel = viewModel()) {
    // The view model is scoped to the enclosing ViewModelStoreOwner, so settings outlive this
    // composable.
    val s = LocalStrings.current
    // Each collected value recomposes only while the lifecycle is at least started.
    val playing by model.playing.collectAsStateWithLifecycle()
    val type by model.type.collectAsStateWithLifecycle()
    val freq by model.frequencyHz.collectAsStateWithLifecycle()
    val f1 by model.sweepF1.collectAsStateWithLifecycle()
    val f2 by model.sweepF2.collectAsStateWithLifecycle()
    val seconds by model.sweepSeconds.collectAsStateWithLifecycle()

    // Leaving the tool silences it.
    DisposableEffect(Unit) { onDispose { model.stop() } }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // When embedded in another screen, the host supplies the title, so the header is omitted.
        if (!embedded) {
            ScreenHeader(s.genTitle, s.genSubtitle, s.helpGenerator)
            Spacer(Modifier.height(20.dp))
        }
        WarningCard(s.genWarning)
        Spacer(Modifier.height(16.dp))

        // List order sets the segment positions and itemShape's rounded ends.
        val types = listOf(
            SignalGenerator.Continuous.Type.SINE to s.sine,
            SignalGenerator.Continuous.Type.PINK to s.pink,
            SignalGenerator.Continuous.Type.WHITE to s.white,
            SignalGenerator.Continuous.Type.SWEEP to s.sweep,
        )
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            types.forEachIndexed { i, (t, label) ->
                SegmentedButton(
                    selected = type == t,
                    onClick = { model.setType(t) },
                    shape = SegmentedButtonDefaults.itemShape(i, types.size),
                    label = { Text(label) },
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        // Only SINE and SWEEP have parameters; PINK and WHITE show no extra controls.
        when (type) {
            SignalGenerator.Continuous.Type.SINE -> {
                Text(formatHzLong(freq.toFloat()), style = MaterialTheme.typography.headlineMedium)
                // Slider moves report whole hertz values to the view model.
                LogHzSlider(freq) { model.setFrequency(it) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chips jump straight to common test frequencies, bypassing the slider.
                    PRESETS_HZ.forEach { hz ->
                        AssistChip(onClick = { model.setFrequency(hz) }, label = { Text(formatHzShort(hz.toFloat())) })
                    }
                }
            }
            SignalGenerator.Continuous.Type.SWEEP -> {
                Text("${s.sweepStart}: ${formatHzLong(f1.toFloat())}", style = MaterialTheme.typography.titleSmall)
                LogHzSlider(f1) { model.setSweepF1(it) }
                Text("${s.sweepEnd}: ${formatHzLong(f2.toFloat())}", style = MaterialTheme.typography.titleSmall)
                LogHzSlider(f2) { model.setSweepF2(it) }
                Text("${s.sweepLength}: $seconds s", style = MaterialTheme.typography.titleSmall)
                // With steps = 28, the range 1..30 has 28 inner stops plus two ends, which gives
                // 30 positions exactly 1 s apart. roundToInt removes float drift, for example
                // 4.9998 becomes 5.
                Slider(
                    value = seconds.toFloat(),
                    onValueChange = { model.setSweepSeconds(it.roundToInt()) },
                    valueRange = 1f..30f,
                    steps = 28,
                )
            }
            else -> {}
        }

        Spacer(Modifier.height(16.dp))
        // The same button starts and stops playback; its label follows the playing flow.
        Button(onClick = model::toggle, modifier = Modifier.fillMaxWidth()) {
            Text(if (playing) s.stop else s.play)
        }
        Spacer(Modifier.height(20.dp))
        // The volume and output rows come after the controls, so the user can adjust level and
        // check the route before playing.
        MediaVolumeSlider(Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutputStatusRow(Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        Text(s.ext.dualDeviceGenHint, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
    }
}

/** A 20 Hz – 20 kHz slider on a logarithmic scale. */
@Composable
private fun LogHzSlider(hz: Double, onChange: (Double) -> Unit) {
    // The slider value is log10 of the frequency, with a range of about 1.301 to 4.301. A value of
    // 3.0 gives 10^3 = 1000 Hz, and 2.5 gives 316.2, which rounds to 316 Hz.
    Slider(
        value = log10(hz).toFloat(),
        onValueChange = { onChange(10.0.pow(it.toDouble()).roundToInt().toDouble()) },
        valueRange = log10(20f)..log10(20000f),
    )
}
