/*
 * Runs a stereo balance and polarity test from a button and shows the outcome. The test uses the
 * measure level from LocalSettings and a chosen repeat count of 1 to 5. runTest clears all earlier
 * outcomes and launches a coroutine in the composable's scope. That coroutine may first run
 * LatencyProbe.measure; a missing or clipped probe sets the level warning instead of testing.
 * Otherwise StereoTest.run executes on Dispatchers.Default, and its progress callback drives the
 * bar. The running, levelWarn, failed and result states then decide what the column shows: the
 * progress bar or the start button, warning cards, a retry that skips the probe, and a result
 * card.
 */
package com.eldarix.sonoscope.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.eldarix.sonoscope.audio.LatencyProbe
import com.eldarix.sonoscope.audio.StereoTest
import com.eldarix.sonoscope.ui.LocalSettings
import com.eldarix.sonoscope.ui.MicPermissionGate
import com.eldarix.sonoscope.ui.ScreenHeader
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Stereo test: left/right balance and relative polarity. A short level probe runs first; a clipped or
 * too-quiet probe stops with a warning that lets the user fix the level or test anyway.
 */
@Composable
fun StereoScreen(embedded: Boolean) {
    val s = LocalStrings.current
    val ctx = LocalContext.current
    val settings = LocalSettings.current
    val scope = rememberCoroutineScope()
    // Only the repeat count uses rememberSaveable and survives recreation of the activity. Running
    // state, progress and results are lost and start empty.
    var repeats by rememberSaveable { mutableIntStateOf(1) }
    var running by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    var result by remember { mutableStateOf<StereoTest.Result?>(null) }
    var levelWarn by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    // Every flag is reset before launching, so an old result or warning never shows next to a new
    // run.
    fun runTest(checkLevel: Boolean) {
        running = true; progress = 0f; levelWarn = false; failed = false; result = null
        // rememberCoroutineScope is cancelled when the composable leaves composition, which stops
        // a test in progress.
        scope.launch {
            try {
                // The level is read once, so changing the setting mid-test does not affect this
                // run.
                val level = settings.measureLevelDb.value
                // With checkLevel false no probe runs, so probe stays null and StereoTest gets
                // null latencySamples.
                val probe = if (checkLevel) LatencyProbe.measure(ctx, level) else null
                // Requiring checkLevel here keeps "start anyway" from tripping on its own null
                // probe. With a failing probe and checkLevel true, only levelWarn is set and no
                // result is produced.
                if (checkLevel && (probe == null || probe.clipped)) {
                    levelWarn = true
                } else {
                    // The test runs off the main thread. Each progress value it reports is written
                    // straight into state, which moves the bar.
                    result = withContext(Dispatchers.Default) {
                        StereoTest.run(ctx, level, repeats = repeats, latencySamples = probe?.latencySamples) { progress = it }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrowing lets cancellation end the coroutine instead of being shown as a
                // failed measurement.
                throw e
            } catch (e: Exception) {
                // Any other exception is reported only through the generic failure card; the
                // exception itself is not shown.
                failed = true
            } finally {
                // running is cleared on every exit path, including cancellation, so the start
                // button always returns.
                running = false
            }
        }
    }

    MicPermissionGate {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            if (!embedded) {
                ScreenHeader(s.toolStereoTitle, s.stereoSubtitle, s.helpStereo)
                Spacer(Modifier.height(20.dp))
            }
            Text(s.stereoExplain, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(16.dp))

            Text(s.ext.testRepeats, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // Five buttons for 1 to 5 repeats, disabled during a run. itemShape takes the
            // zero-based index n - 1.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                (1..5).forEach { n ->
                    SegmentedButton(
                        selected = repeats == n,
                        onClick = { repeats = n },
                        enabled = !running,
                        shape = SegmentedButtonDefaults.itemShape(n - 1, 5),
                        label = { Text("$n") },
                    )
                }
            }
            Spacer(Modifier.height(16.dp))

            // The bar takes the button's place while running, so a second run cannot be started at
            // the same time.
            if (running) {
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
            } else {
                Button(onClick = { runTest(checkLevel = true) }, modifier = Modifier.fillMaxWidth()) {
                    // The label changes once any result exists.
                    Text(if (result == null) s.runTest else s.testAgain)
                }
            }

            if (levelWarn) {
                Spacer(Modifier.height(12.dp))
                WarningCard(s.ext.stereoLevelWarn)
                // Reruns without the level probe, which skips the warning check entirely.
                TextButton(onClick = { runTest(checkLevel = false) }) { Text(s.ext.startAnyway) }
            }
            if (failed) {
                Spacer(Modifier.height(12.dp))
                WarningCard(s.measurementFailed)
            }

            result?.let { r ->
                Spacer(Modifier.height(16.dp))
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(s.balance, style = MaterialTheme.typography.titleSmall)
                        Text(
                            when {
                                // Anything under 0.5 dB in magnitude counts as even. A positive
                                // value means left is louder; for example, -1.23 reads as right
                                // louder by 1.2 dB.
                                abs(r.balanceDb) < 0.5f -> s.balanceEven
                                r.balanceDb > 0 -> String.format("%s %.1f dB", s.balanceLeftLouder, r.balanceDb)
                                else -> String.format("%s %.1f dB", s.balanceRightLouder, -r.balanceDb)
                            },
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(s.polarity, style = MaterialTheme.typography.titleSmall)
                        Text(
                            if (r.polarityMatched) s.polarityOk else s.polarityInverted,
                            color = if (r.polarityMatched) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }
                // A confidence below 0.5 adds a warning under the result but still shows the
                // figures.
                if (r.confidence < 0.5f) {
                    Spacer(Modifier.height(12.dp))
                    WarningCard(s.lowConfidenceWarning)
                }
            }
        }
    }
}
