/*
 * Builds the settings page as one scrolling column of sections. Each control reads its value from
 * the settings store as lifecycle-aware state and writes changes back through that store's
 * setters, so the store is the single source of truth and the UI only re-renders what it emits.
 * The battery section instead asks the platform power manager directly and re-reads it on each
 * resume. The about card ends with an update row that renders whatever state the update manager
 * publishes and sends button presses back to that manager.
 */
package com.eldarix.sonoscope.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eldarix.sonoscope.ui.LocalSettings
import com.eldarix.sonoscope.ui.MicStatusRow
import com.eldarix.sonoscope.ui.OutputStatusRow
import com.eldarix.sonoscope.ui.formatMb
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import com.eldarix.sonoscope.update.DownloadState
import com.eldarix.sonoscope.update.UpdateInstaller
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Root composable of the page; takes no parameters and reaches the strings, the settings store and
 * the context through composition locals, so it must be composed under providers for those locals.
 */
@Composable
fun SettingsScreen() {
    val s = LocalStrings.current
    val store = LocalSettings.current
    // collectAsStateWithLifecycle stops collecting when the lifecycle drops below started, so
    // these values only update while the page is visible.
    val language by store.language.collectAsStateWithLifecycle()
    val theme by store.theme.collectAsStateWithLifecycle()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(s.toolSettingsTitle, style = MaterialTheme.typography.headlineSmall)
        Text(
            s.settingsSubtitle,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.secondary,
        )
        Spacer(Modifier.height(20.dp))

        Text(s.language, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        // Each pair is a stored key and its visible label; the keys are what setLanguage receives,
        // and a stored value that matches none of them leaves every button unselected.
        val langOptions = listOf("system" to s.langSystem, "en" to "English", "zh" to "中文")
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // itemShape(i, size) rounds only the outer corners of the first and last segment, so
            // index and size must come from the same list.
            langOptions.forEachIndexed { i, (key, label) ->
                SegmentedButton(
                    selected = language == key,
                    onClick = { store.setLanguage(key) },
                    shape = SegmentedButtonDefaults.itemShape(i, langOptions.size),
                    label = { Text(label) },
                )
            }
        }
        Spacer(Modifier.height(20.dp))

        Text(s.theme, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        // Same key-to-label scheme as the language row; the keys here are what setTheme stores and
        // what selection is compared against.
        val themeOptions = listOf(
            "system" to s.themeSystem,
            "light" to s.themeLight,
            "dark" to s.themeDark,
        )
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            themeOptions.forEachIndexed { i, (key, label) ->
                SegmentedButton(
                    selected = theme == key,
                    onClick = { store.setTheme(key) },
                    shape = SegmentedButtonDefaults.itemShape(i, themeOptions.size),
                    label = { Text(label) },
                )
            }
        }

        // 哼唱设置
        Spacer(Modifier.height(24.dp))
        Text(s.ext.humSettingsTitle, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        // The hum section's controls come from HumSettingsContent, which receives the same store
        // and strings objects as this page.
        Card(Modifier.fillMaxWidth()) { HumSettingsContent(store, s) }

        // 高级（测量电平校准 + 音量预检开关）
        Spacer(Modifier.height(24.dp))
        Text(s.ext.advancedTitle, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                MicStatusRow(Modifier.fillMaxWidth())
                OutputStatusRow(Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                // Collected inside the card so that only this column recomposes when the level or
                // the switch changes.
                val measureLevelDb by store.measureLevelDb.collectAsStateWithLifecycle()
                val volumeCheckOn by store.volumeCheck.collectAsStateWithLifecycle()
                Text(
                    "${s.ext.measureLevelLabel}: ${measureLevelDb.roundToInt()} dB",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A range of -20..0 with 19 steps gives 21 stops, one per whole dB; rounding in
                // onValueChange keeps the stored value integral even mid-drag, e.g. -7.4 is stored
                // as -7.0, and the label above shows the same rounded number.
                Slider(
                    value = measureLevelDb,
                    onValueChange = { store.setMeasureLevelDb(it.roundToInt().toFloat()) },
                    valueRange = -20f..0f,
                    steps = 19,
                )
                Text(
                    s.ext.measureLevelHint,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        s.ext.volumeCheckLabel,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // The switch holds no local state; it shows whatever the store emits after
                    // setVolumeCheck.
                    Switch(checked = volumeCheckOn, onCheckedChange = { store.setVolumeCheck(it) })
                }
            }
        }

        // 电池优化引导
        Spacer(Modifier.height(24.dp))
        Text(s.ext.batteryTitle, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                val ctx = LocalContext.current
                // Seeded once from the power manager; remember has no key, so later changes come
                // only from the resume effect or the button below.
                var exempt by remember { mutableStateOf(batteryOptExempt(ctx)) }
                // Read again on return from the system dialog, where the user answers.
                LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { exempt = batteryOptExempt(ctx) }
                Text(
                    s.ext.batteryHint,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (exempt) s.ext.batteryExempt else s.ext.batteryOptimized,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (exempt) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.error,
                        modifier = Modifier.weight(1f),
                    )
                    // The allow button is hidden once the app is exempt, so a request is only sent
                    // while optimisation still applies.
                    if (!exempt) {
                        // The system dialog opens asynchronously, so the read right after the
                        // request usually returns the old value; the ON_RESUME re-read above
                        // catches the user's answer when the page comes back.
                        TextButton(onClick = {
                            requestBatteryOptExempt(ctx)
                            exempt = batteryOptExempt(ctx)
                        }) { Text(s.ext.batteryAllow) }
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Text(s.about, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("SonoScope 声镜", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    Text("${s.version} 0.14.0 (1400)", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                }
                Spacer(Modifier.height(8.dp))
                Text(s.aboutText, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                // 本版更新说明；空串时整段隐藏。
                val note = "应用内直接购买：在「我的 → 账号与会员」里可直接购买 VIP/SVIP 会员和 AI 加量包，结账在应用内打开，付款后自动开通到当前账号。锁定功能的提示里新增「查看方案」入口。"
                // The note is a fixed non-blank string here, so the notes heading and body are
                // always shown; a blank note would remove the whole block, spacer included.
                if (note.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        s.ext.update.currentVersionNotes,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        note,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
                Spacer(Modifier.height(8.dp))
                CheckUpdateRow()
            }
        }
    }
}

/**
 * 检查更新行：状态来自 [UpdateInstaller.manager] 返回的管理器的 state，
 * 状态行显示检查结果或下载进度。
 * 按钮：Idle→检查更新；Available→下载/继续下载；Downloading→取消；
 * Ready→立即安装；Failed→重试；Checking/Verifying→无按钮。
 */
@Composable
private fun CheckUpdateRow() {
    val s = LocalStrings.current
    val u = s.ext.update
    val ctx = LocalContext.current
    // Remembered without a key, so one manager is obtained for the lifetime of this composition
    // and its state flow drives both the status text and the button.
    val mgr = remember { UpdateInstaller.manager(ctx) }
    val state by mgr.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // 「无更新/失败」短提示在 Idle 期展示。
    var checkResult by remember { mutableStateOf<String?>(null) }
    // Status text for each state; in Idle with no recorded result it is an empty string, which
    // leaves an empty line beside the button.
    val status = when (val st = state) {
        DownloadState.Idle -> when (checkResult) {
            "ok" -> u.upToDate
            "fail" -> u.checkFailed
            else -> ""
        }
        DownloadState.Checking -> u.checking
        is DownloadState.Available -> String.format(u.available, st.info.versionName)
        is DownloadState.Downloading -> {
            // A non-positive total is treated as unknown and replaced by the size in the update
            // info, e.g. done 3 MB with total 0 shows "3 MB / size".
            val total = if (st.total > 0) st.total else st.info.size
            "${u.downloading} ${formatMb(st.done)} / ${formatMb(total)}"
        }
        is DownloadState.Verifying -> u.verifying
        is DownloadState.Ready -> u.ready
        is DownloadState.Failed -> when (st.reason) {
            DownloadState.Reason.Verify -> u.failedVerify
            DownloadState.Reason.Network -> u.failedNetwork
            DownloadState.Reason.Cancelled -> u.cancelled
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            status,
            style = MaterialTheme.typography.bodySmall,
            color = if (state is DownloadState.Failed) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.secondary,
            modifier = Modifier.weight(1f),
        )
        // A null action means no button; Checking and Verifying have nothing the user can do.
        val action = when (val st = state) {
            DownloadState.Idle -> u.checkUpdate
            DownloadState.Checking -> null
            is DownloadState.Available ->
                if (mgr.hasResumablePart(st.info)) u.resumeDownload else u.download
            is DownloadState.Downloading -> u.cancel
            is DownloadState.Verifying -> null
            is DownloadState.Ready -> u.install
            is DownloadState.Failed -> u.retry
        }
        // When the button is shown, its label depends on the state captured in this composition.
        if (action != null) {
            TextButton(onClick = {
                when (state) {
                    // The check runs in the composition's coroutine scope, so leaving the screen
                    // cancels it; its callback stores the result string that the Idle branch above
                    // maps to a message.
                    DownloadState.Idle -> scope.launch {
                        runUpdateCheck(mgr) { checkResult = it }
                    }
                    is DownloadState.Downloading -> mgr.cancel()
                    else -> mgr.requestPrompt() // Available/Ready/Failed → 对话框重入
                }
            }) { Text(action) }
        }
    }
}

/**
 * Returns true when the system already exempts this package from battery optimisation; the screen
 * uses it both for the initial value and for each re-check.
 */
private fun batteryOptExempt(ctx: Context): Boolean {
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    return pm.isIgnoringBatteryOptimizations(ctx.packageName)
}

private fun requestBatteryOptExempt(ctx: Context) {
    // Asks for an exemption for this package alone; the new-task flag is needed because the
    // context may not be an activity.
    val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // startActivity failures, for example when no activity handles the intent, are caught here
    // rather than crashing the click handler.
    val started = runCatching { ctx.startActivity(i) }
    // As a fallback, the general battery optimisation list opens so the user can change the
    // setting by hand; if that also fails, nothing happens and the status stays unchanged.
    if (started.isFailure) {
        runCatching {
            ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
