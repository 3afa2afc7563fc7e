/*
 * Tracks which microphone the app records from, or would record from, and shows it in a status
 * card, a settings row and a pin picker. rememberMicStatus combines three sources into one
 * MicStatus: the mic list from MicDevices, re-read whenever the system reports devices added or
 * removed; the pinned key from the settings store; and the active input published by AudioIo. The
 * card, the row and the dialog all read that snapshot. Choosing in the dialog writes the pinned
 * key back to settings, and its flow then recomposes every reader. Naming helpers turn a live
 * device, or a saved label and kind, into localized text.
 */
package com.eldarix.sonoscope.ui

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eldarix.sonoscope.audio.AudioIo
import com.eldarix.sonoscope.data.CalibrationStore
import com.eldarix.sonoscope.audio.MicDevice
import com.eldarix.sonoscope.audio.MicDevices
import com.eldarix.sonoscope.audio.MicKind
import com.eldarix.sonoscope.audio.MicSlot
import com.eldarix.sonoscope.ui.i18n.AppStrings
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Which mic the app is listening to. `pinnedKey` is the user's explicit pick (empty = none pinned).
 *  `device` is the mic in use, `live` is whether capture is currently running, `all` lists the mics. */
class MicStatus(
    val device: MicDevice?,
    val live: Boolean,
    val all: List<MicDevice>,
    val pinnedKey: String,
) {
    /** An external mic that is available but not in use, while capture runs with nothing pinned. */
    val externalIdle: MicDevice?
        get() {
            // Gives a mic only when all three checks pass. Example: capture live, no pin, built-in
            // mic in use and a USB mic listed gives the USB mic; any pin gives null, even a pin on
            // the built-in mic.
            if (!live) return null                                                // not listening
            if (pinnedKey.isNotEmpty()) return null                               // the user chose this mic — respect it
            val current = device
            if (current != null && current.isExternal) return null                // already on an external input
            return all.firstOrNull { it.isExternal }
        }
}

/**
 * 当前采集所在话筒的实时状态，跟系统 AudioDeviceCallback 走：插拔 / 钉选一变立刻重组，不手动刷新。
 * 状态卡和设置页这行都从这拿，不各自重读。
 */
@Composable
fun rememberMicStatus(): MicStatus {
    val ctx = LocalContext.current
    val settings = LocalSettings.current
    // Collected as state, so a new pin written by the picker recomposes this function and
    // everything that reads its result.
    val pinned by settings.preferredMicKey.collectAsStateWithLifecycle()
    // Seeded synchronously with the current list and kept across recompositions; only the device
    // callback below replaces it.
    val devices = remember { mutableStateOf(MicDevices.list(ctx)) }

    // Keyed on the context. The callback is registered once per context and unregistered when the
    // caller leaves composition or the context changes.
    DisposableEffect(ctx) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // 插拔时重读话筒列表
        val cb = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
                devices.value = MicDevices.list(ctx)
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
                devices.value = MicDevices.list(ctx)
            }
        }
        // Callbacks are delivered on the main looper, so the state writes happen on the main
        // thread.
        am.registerAudioDeviceCallback(cb, Handler(Looper.getMainLooper()))
        onDispose { am.unregisterAudioDeviceCallback(cb) }
    }

    // Non-null only while capture runs. It then takes precedence over the preview device and sets
    // live to true.
    val activeInput = AudioIo.activeInput.collectAsStateWithLifecycle()
    val all = devices.value
    // 钉了就用钉的那台（在场时），否则取列表首位。
    val preview = all.firstOrNull { it.key == pinned } ?: all.firstOrNull()
    // 真实输入=正在采的输入，否则 null：没开流时显示预览那台。
    return MicStatus(activeInput.value ?: preview, activeInput.value != null, all, pinned)
}

/** 话筒显示名：外置用产品名（空则按类别），内置按槽位，无槽位时按编号。 */
fun MicDevice.displayName(s: AppStrings): String {
    val m = s.ext.mic
    // Example: an external mic with an empty product name falls back to its kind name, and a
    // built-in mic with no slot gets the numbered format filled with ordinal.
    return when {
        isExternal -> productName.ifEmpty { genericName(s) }
        slot != null -> when (slot) {
            MicSlot.BOTTOM -> m.slotBottom
            MicSlot.TOP -> m.slotTop
            MicSlot.BACK -> m.slotBack
            MicSlot.FRONT -> m.slotFront
        }
        else -> String.format(m.builtinNumberedFmt, ordinal)
    }
}

/** 按类别的通用名（也是"副标题"）：外置行下带的小字就是它。 */
fun MicDevice.kindLabel(s: AppStrings): String {
    // Goes through displayName. Example: for an external mic with no product name, both strings
    // are the generic kind name, so the subtitle comes back empty.
    val generic = genericName(s)
    // 显示名已经就是类别名时，副标题就是废话：返空不展示。
    return if (displayName(s) == generic) "" else generic
}

private fun MicDevice.genericName(s: AppStrings): String {
    val m = s.ext.mic
    // An exhaustive when over MicKind, so a new kind fails to compile here until it gets a label.
    return when (kind) {
        MicKind.BUILTIN -> m.kindBuiltIn
        MicKind.WIRED -> m.kindWired
        MicKind.USB -> m.kindUsb
        MicKind.BLUETOOTH -> m.kindBluetooth
        MicKind.OTHER -> m.kindOther
    }
}

/**
 * 历史页每行回填的"录时麦名"：优先用落盘的 [micLabel]，没有就按 [micKind] 给通用类别名；
 * 两个都没有 → null。
 */
fun savedMicName(s: AppStrings, micLabel: String?, micKind: String?): String? {
    // Null and empty labels both fall through to the kind lookup.
    if (!micLabel.isNullOrEmpty()) return micLabel
    val m = s.ext.mic
    // Kind strings are matched exactly and case-sensitively; any other value, including null,
    // gives null.
    return when (micKind) {
        "builtin" -> m.kindBuiltIn
        "wired" -> m.kindWired
        "usb" -> m.kindUsb
        "bluetooth" -> m.kindBluetooth
        "other" -> m.kindOther
        else -> null
    }
}

private fun MicDevice.icon(): ImageVector =
    when (kind) {
        // Built-in and other mics share the plain mic icon.
        MicKind.BUILTIN, MicKind.OTHER -> Icons.Filled.Mic
        MicKind.WIRED -> Icons.Filled.Headset
        MicKind.USB -> Icons.Filled.Usb
        MicKind.BLUETOOTH -> Icons.Filled.Bluetooth
    }

/**
 * 当前录音话筒状态卡。只读 [rememberMicStatus]，插拔/钉选自动重组。
 *
 * [calName]：调用方给的当前校准名（null=没生效）；不传时本卡按当前话筒自行反查。
 */
@Composable
fun MicStatusCard(
    modifier: Modifier = Modifier,
    calName: (() -> String?)? = null,
) {
    val s = LocalStrings.current
    val m = s.ext.mic
    // Local to this card, so the card and the settings row each own a separate dialog.
    var show by remember { mutableStateOf(false) }
    val status = rememberMicStatus()
    val dev = status.device
    val ctx = LocalContext.current
    // 当前话筒的校准名在 IO 线程反查，话筒一换就重查。
    val calNameText by produceState<String?>(null, dev?.key) {
        // Restarts when the device key changes. The previously shown name, null at first, stays
        // until the new lookup finishes.
        value = withContext(Dispatchers.IO) { resolveCalibrationName(ctx, dev) }
    }
    // A caller-supplied calName overrides the lookup and is invoked on every recomposition; the
    // looked-up name is still fetched but then unused.
    val activeCalName = if (calName != null) calName() else calNameText
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    dev?.icon() ?: Icons.Filled.Mic, null,
                    // 外置用 primary，内置/未插用 onSurfaceVariant。
                    tint = if (dev?.isExternal == true) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(m.title, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
                    Text(dev?.displayName(s) ?: m.none, style = MaterialTheme.typography.titleSmall)
                    // Example: a pinned wired mic with a product name shows "kind · badge", while
                    // a pinned external mic without one shows only the badge, because kindLabel is
                    // empty.
                    val sub = buildString {
                        dev?.kindLabel(s)?.takeIf { it.isNotEmpty() }?.let { append(it) }
                        if (status.pinnedKey.isNotEmpty()) {
                            if (isNotEmpty()) append(" · ")
                            append(m.pinnedBadge)
                        }
                    }
                    if (sub.isNotEmpty()) {
                        Text(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                    }
                }
                // The pill appears only while AudioIo reports an active input.
                if (status.live) {
                    StatusPill(m.inUse)
                    Spacer(Modifier.width(4.dp))
                }
                // 恒可点：改的是"始终用"钉选。
                TextButton(onClick = { show = true }) { Text(m.change) }
            }
            if (activeCalName != null) {
                Spacer(Modifier.height(8.dp))
                Text("✓ " + String.format(m.calAppliedFmt, activeCalName),
                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
            // 说明文（按优先级）：外置闲置告警 > 外置没校准 > 校准开着却在内置上；都不是就不显示。
            val externalIdle = status.externalIdle
            // Only the first matching case is shown, and only the idle-external warning uses the
            // error colour.
            val note = when {
                externalIdle != null ->
                    String.format(m.externalIdleFmt, externalIdle.displayName(s))
                dev?.isExternal == true && activeCalName == null -> m.externalNoCal
                dev?.isExternal == false && activeCalName != null -> m.calOnBuiltIn
                else -> null
            }
            if (note != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    note,
                    color = if (externalIdle != null) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.secondary
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // 其它在线但当前没在用的话筒。
            val others = status.all.filter { it.id != dev?.id }
            // Devices are compared by id here, not by the pin key.
            if (others.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    String.format(m.alsoConnectedFmt, others.joinToString(" · ") { it.displayName(s) }),
                    color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
    // The dialog gets this same status snapshot, so its selected row reflects the pin at this
    // composition.
    if (show) MicPickerDialog(status) { show = false }
}

/**
 * "始终用"选麦弹窗：自动 + 本机全部在线话筒，当前钉选的那项选中。
 * 点选即落盘并关闭弹窗；选"自动"清空钉选。
 */
@Composable
private fun MicPickerDialog(status: MicStatus, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val m = s.ext.mic
    val settings = LocalSettings.current
    // The same first-in-list fallback rememberMicStatus uses when nothing is pinned, so the auto
    // label names that device.
    val preview = status.all.firstOrNull() // 自动时的预览：列表首位
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(pickerCloseLabel(s)) } },
        title = { Text(m.chooseTitle) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // 自动=未钉；标题带上自动会选到的那台。
                MicChoiceRow(
                    label = if (preview != null) {
                        String.format(m.autoResolvedFmt, preview.displayName(s))
                    } else {
                        m.autoOption
                    },
                    secondary = "",
                    selected = status.pinnedKey.isEmpty(),
                ) {
                    // The empty key is the "no pin" value that the selected test above and every
                    // pinnedKey.isEmpty() check rely on.
                    settings.setPreferredMicKey("")
                    onDismiss()
                }
                // A pinned key whose mic is no longer listed leaves every row unselected, auto
                // included, because pinnedKey is non-empty.
                status.all.forEach { d ->
                    MicChoiceRow(d.displayName(s), d.kindLabel(s), status.pinnedKey == d.key) {
                        settings.setPreferredMicKey(d.key)
                        onDismiss()
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    m.chooseHint,
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

@Composable
private fun MicChoiceRow(label: String, secondary: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row and the radio button share onClick, so tapping either one picks the mic and
        // closes the dialog.
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.width(4.dp))
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            if (secondary.isNotEmpty()) {
                Text(secondary, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
            }
        }
    }
}

/**
 * 设置页的"现场话筒"单行：当前话筒状态 + 切换入口。
 * 复用 [rememberMicStatus]，所有插拔/钉选自动重组。
 */
@Composable
fun MicStatusRow(modifier: Modifier = Modifier) {
    val s = LocalStrings.current
    val m = s.ext.mic
    var show by remember { mutableStateOf(false) }
    val status = rememberMicStatus()
    val dev = status.device
    val externalIdle = status.externalIdle
    // Colours the text and any non-external icon: error while an external mic sits idle, secondary
    // otherwise.
    val warn = if (externalIdle != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(
            dev?.icon() ?: Icons.Filled.Mic, null,
            modifier = Modifier.size(16.dp),
            tint = if (dev?.isExternal == true) {
                MaterialTheme.colorScheme.primary
            } else {
                warn
            },
        )
        Spacer(Modifier.width(6.dp))
        // Example: built-in mic in use, nothing pinned and capture live with a USB mic listed
        // gives "name · short idle note" in the error colour.
        val line = buildString {
            append(dev?.displayName(s) ?: m.none)
            if (status.pinnedKey.isNotEmpty()) append(" · ").append(m.pinnedBadge)
            if (externalIdle != null) {
                append(" · ").append(String.format(m.externalIdleShortFmt, externalIdle.displayName(s)))
            }
        }
        Text(
            line,
            modifier = Modifier.weight(1f),
            color = warn,
            style = MaterialTheme.typography.labelMedium,
        )
        // 恒可点（同状态卡）：改的是"始终用"钉选。
        TextButton(onClick = { show = true }) { Text(m.change) }
    }
    // Separate from the card's dialog, but it writes the same settings key.
    if (show) MicPickerDialog(status) { show = false }
}

@Composable
private fun StatusPill(text: String) {
    // Small primary-container badge; the mic card uses it for its in-use label.
    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Text(text, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
    }
}

/** Name of the calibration bound to [device], or null when none applies. Reads the store: call off the main thread. */
fun resolveCalibrationName(context: Context, device: MicDevice?): String? =
    CalibrationStore(context).resolve(device?.key)?.name

/** Label of the mic picker's close button. */
fun pickerCloseLabel(s: AppStrings): String = s.close
