/*
 * Shows an in-app update dialog driven by the update manager's state flow and its prompt-request
 * counter. On first composition it either keeps an already running session or runs one check, then
 * decides whether to show the dialog from the ready file, a resumable part, the forced flag and
 * the snooze record. A second effect starts the installer once per version when the state becomes
 * Ready. Every download goes through startDownload, which shows a permission prompt instead of
 * downloading when installs are not allowed. The visible, askInstallPerm and installLaunchedFor
 * flags are shared with the dialog through callbacks.
 */
package com.eldarix.sonoscope.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eldarix.sonoscope.ui.i18n.UpdateStrings
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import com.eldarix.sonoscope.update.DownloadState
import com.eldarix.sonoscope.update.UpdateInfo
import com.eldarix.sonoscope.update.UpdateInstaller
import com.eldarix.sonoscope.update.UpdateManager
import com.eldarix.sonoscope.update.UpdateSnooze

/** 格式化字节数为 MB 字符串。 */
fun formatMb(bytes: Long): String = "%.1f MB".format(bytes / (1024.0 * 1024.0))

/**
 * 应用内更新对话框宿主。
 *
 * 接入 [UpdateManager] 状态机：
 *   - Available：展示新版本号/大小/更新说明；"立即下载"发起下载；
 *     非强制版本可"以后再说"记入 [UpdateSnooze]；强制版本不可关闭。
 *   - Downloading：进度条 + 已下/总大小，支持"收起"/"取消"。
 *   - Verifying：校验中。
 *   - Ready：拉起安装器。下载前未授予安装权限时先引导到系统设置，无权限不下载。
 *   - Failed：按原因给文案 + 重试。
 *
 * 启动检测命中已谢绝版本则静默不弹，强制版本照常提示；无更新时静默。启动检测命中有效
 * 续传部分时不经谢绝直接续传。"去检查更新"经 [UpdateManager.promptRequests] 即时展示。
 */
@Composable
fun UpdateDialogHost() {
    val ctx = LocalContext.current
    val s = LocalStrings.current.ext.update
    // Both are remembered, so recomposition reuses the same manager and snooze instances instead
    // of asking UpdateInstaller again.
    val manager = remember { UpdateInstaller.manager(ctx) }
    val snooze = remember { UpdateInstaller.snooze(ctx) }
    val state by manager.state.collectAsStateWithLifecycle()
    val promptReq by manager.promptRequests.collectAsStateWithLifecycle()

    /** 是否展示对话框（收起时置 false）。 */
    var visible by rememberSaveable { mutableStateOf(false) }
    /** 是否展示安装权限引导弹窗。 */
    var askInstallPerm by remember { mutableStateOf(false) }
    /** 已为之拉起安装器的版本（防 Ready 态重组重复拉起）。 */
    var installLaunchedFor by rememberSaveable { mutableStateOf("") }

    // 启动检测一次；无更新时静默返回
    LaunchedEffect(Unit) {
        // A non-Idle state means a session already exists, for example after recreation, so no new
        // check runs. The dialog is only forced open while downloading; otherwise it keeps its
        // saved visibility.
        if (manager.state.value !is DownloadState.Idle) {
            visible = visible || manager.isDownloading()
            return@LaunchedEffect
        }
        // A null result ends the effect, so nothing is shown when there is no update.
        val info = manager.check() ?: return@LaunchedEffect
        // Branch order matters: a finished file wins over a partial one, and a valid partial
        // resumes even for a snoozed version, because the snooze test comes later.
        val force = info.isForced(manager.currentVersionCode)
        when {
            manager.readyFile(info) != null -> visible = true
            manager.hasResumablePart(info) -> {
                // 有有效续传部分：不经谢绝、直接提示"续传中"并继续下载
                Toast.makeText(ctx, s.resumeToast, Toast.LENGTH_SHORT).show()
                visible = true   // without install permission the dialog stays to resume from
                // Without install permission this only raises the permission prompt, so the
                // visible dialog stays in Available with the resume label.
                startDownload(ctx, manager, { askInstallPerm = it }, { visible = it }, info)
            }
            force -> visible = true                    // 强制版本无条件提示
            // Only non-forced versions reach this branch, since the forced case is tested first;
            // visible stays false.
            snooze.isSnoozed(info.versionCode) -> Unit // 已谢绝过：不打扰
            else -> visible = true
        }
    }

    // "去检查更新"手动触发：即刻展示
    LaunchedEffect(promptReq) {
        // Each new counter value re-runs this effect; values of zero or less do not open the
        // dialog.
        if (promptReq > 0) visible = true
    }

    // Ready 态拉起安装器（校验已通过）。已为该版本拉起过则不重复
    LaunchedEffect(state) {
        // Copied to a local so the smart cast to Ready works on the delegated state.
        val cur = state
        // The key is the version name, saved across recreation, so recomposition or rotation while
        // Ready does not relaunch the installer; only a different version name does.
        if (cur is DownloadState.Ready && installLaunchedFor != cur.info.versionName) {
            installLaunchedFor = cur.info.versionName
            // The version is marked even when readyFile returns null, leaving the dialog's install
            // button as the way to retry.
            manager.readyFile(cur.info)?.let { UpdateInstaller.install(ctx, it) }
        }
    }

    // Drawn before the visibility check, so this prompt can appear while the main dialog is
    // hidden. Granting permission in settings does not restart the download; the user must press
    // download again.
    if (askInstallPerm) {
        AlertDialog(
            onDismissRequest = { askInstallPerm = false },
            confirmButton = {
                TextButton(onClick = {
                    askInstallPerm = false
                    UpdateInstaller.openInstallSettings(ctx)
                }) { installPermOpenLabel(s) }
            },
            dismissButton = {
                TextButton(onClick = { askInstallPerm = false }) { installPermCancelLabel(s) }
            },
            title = { Text(s.installPermTitle) },
            text = { Text(s.installPermBody) },
        )
    }

    // Past this point only a visible dialog is drawn.
    if (!visible) return

    val cur = state
    // Idle and any other state without version info give null.
    val info: UpdateInfo? = when (cur) {
        is DownloadState.Available -> cur.info
        is DownloadState.Downloading -> cur.info
        is DownloadState.Verifying -> cur.info
        is DownloadState.Ready -> cur.info
        is DownloadState.Failed -> cur.info
        else -> null
    }
    val i = info ?: run {
        // Resetting visible means a later Available state stays hidden until the check, a prompt
        // request or startDownload sets it again.
        visible = false
        return
    }
    val forced = i.isForced(manager.currentVersionCode)

    UpdateDialog(
        strings = s,
        context = ctx,
        manager = manager,
        state = cur,
        info = i,
        forced = forced,
        onDismiss = {
            // 以后再说 / 关闭：强制版本忽略（不可跳过）；Available 态记入 snooze 后关闭
            if (!forced) {
                // Only Available records a snooze. Closing in other states just hides the dialog.
                // For a forced version onDismiss does nothing, so back, outside taps and the later
                // button cannot close it.
                if (cur is DownloadState.Available) snooze.snooze(i.versionCode)
                visible = false
            }
        },
        onDownload = {
            startDownload(ctx, manager, { askInstallPerm = it }, { visible = it }, i)
        },
        onHide = { visible = false }, // 收起对话框
    )
}

/** 拉起下载前的安装权限闸门：无权限 → 引导授权；有权限 → download()。 */
private fun startDownload(
    context: android.content.Context,
    manager: UpdateManager,
    askPerm: (Boolean) -> Unit,
    show: (Boolean) -> Unit,
    info: UpdateInfo,
) {
    // Permission gate: without install permission the prompt flag is raised and download is never
    // called.
    if (!UpdateInstaller.canInstall(context)) {
        askPerm(true)
        return
    }
    manager.download(info)
    // Set after download starts so a collapsed dialog reappears with progress.
    show(true)
}

/**
 * Renders one state without holding state of its own. Its buttons call back to the host or act on
 * the manager directly. Verifying shows no buttons, and the dismiss buttons are hidden for forced
 * versions except cancel during download.
 */
@Composable
private fun UpdateDialog(
    strings: UpdateStrings,
    context: android.content.Context,
    manager: UpdateManager,
    state: DownloadState,
    info: UpdateInfo,
    forced: Boolean,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onHide: () -> Unit,
) {
    // Only Available uses the resume label, so the partial-file check is skipped in other states.
    val resumable = state is DownloadState.Available && manager.hasResumablePart(info)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when (state) {
                is DownloadState.Available -> TextButton(onClick = onDownload) {
                    downloadLabel(resumable, strings)
                }
                is DownloadState.Downloading -> TextButton(onClick = onHide) {
                    // Hiding only clears visible; the download is not cancelled.
                    hideLabel(strings)
                }
                is DownloadState.Ready -> TextButton(onClick = {
                    UpdateInstaller.install(context, state.file)
                }) { installLabel(strings) }
                is DownloadState.Failed -> TextButton(onClick = onDownload) {
                    retryLabel(strings)
                }
                else -> {}
            }
        },
        dismissButton = {
            when (state) {
                is DownloadState.Available ->
                    if (!forced) TextButton(onClick = onDismiss) { laterLabel(strings) }
                is DownloadState.Downloading -> TextButton(onClick = {
                    manager.cancel()
                    if (!forced) onHide() // 取消后关窗；强制版本保持
                }) { cancelLabel(strings) }
                is DownloadState.Ready, is DownloadState.Failed ->
                    if (!forced) TextButton(onClick = onHide) { closeLabel(strings) }
                else -> {}
            }
        },
        title = { Text(strings.newVersionTitle.format(info.versionName)) },
        text = {
            Column {
                when (state) {
                    is DownloadState.Available -> {
                        // The forced note is shown only before download starts.
                        if (forced) {
                            Text(
                                strings.forcedNote,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        Text(
                            "${strings.sizeLabel}: ${formatMb(info.size)}",
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Blank notes are omitted; long notes scroll inside a 240 dp cap.
                        if (info.notes.isNotBlank()) {
                            Text(
                                info.notes,
                                modifier = Modifier
                                    .heightIn(max = 240.dp)
                                    .verticalScroll(rememberScrollState()),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    is DownloadState.Downloading -> {
                        Text(strings.downloading, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(8.dp))
                        // A total of zero or less from the state falls back to the announced size.
                        // Example: done 15728640 bytes of a 31457280-byte total gives f = 0.5 and
                        // the text "15.0 MB / 30.0 MB".
                        val total = if (state.total > 0) state.total else info.size
                        val f = if (total > 0) state.done.toFloat() / total.toFloat() else 0f
                        // If both totals are unknown, an indeterminate bar is shown instead;
                        // coerceIn keeps f within 0..1 when done exceeds a stale total.
                        if (total > 0) {
                            LinearProgressIndicator(
                                progress = { f.coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "${formatMb(state.done)} / ${formatMb(total)}",
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    is DownloadState.Verifying -> {
                        Text(strings.verifying, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(8.dp))
                        // Verification shows an indeterminate bar, since no progress is reported.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    is DownloadState.Ready -> {
                        Text(strings.ready, style = MaterialTheme.typography.bodyMedium)
                    }
                    is DownloadState.Failed -> {
                        // This when is used as a value and has no else, so every Reason needs its
                        // own message branch.
                        val msg = when (state.reason) {
                            DownloadState.Reason.Verify -> strings.failedVerify
                            DownloadState.Reason.Network -> strings.failedNetwork
                            DownloadState.Reason.Cancelled -> strings.cancelled
                        }
                        Text(
                            msg,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    else -> {}
                }
            }
        },
        properties = DialogProperties(
            // 强制版本不可被返回键/点外部关闭（必须更新）
            dismissOnBackPress = !forced,
            dismissOnClickOutside = !forced,
        ),
    )
}

// Button labels of the update dialogs.
@Composable
private fun installPermOpenLabel(s: UpdateStrings) = Text(s.openSettings)

@Composable
private fun installPermCancelLabel(s: UpdateStrings) = Text(s.cancel)

/** "Resume download" when a verified partial download can be continued, else "Update now". */
@Composable
private fun downloadLabel(resumable: Boolean, s: UpdateStrings) = Text(if (resumable) s.resumeDownload else s.updateNow)

/**
 * Labels the hide button with the background text, since hiding leaves the download running.
 */
@Composable
private fun hideLabel(s: UpdateStrings) = Text(s.background)

@Composable
private fun installLabel(s: UpdateStrings) = Text(s.install)

@Composable
private fun retryLabel(s: UpdateStrings) = Text(s.retry)

@Composable
private fun laterLabel(s: UpdateStrings) = Text(s.later)

/**
 * Uses the same cancel text as the permission prompt's dismiss button.
 */
@Composable
private fun cancelLabel(s: UpdateStrings) = Text(s.cancel)

/**
 * Used for both the Ready and Failed states, and shown only for non-forced versions.
 */
@Composable
private fun closeLabel(s: UpdateStrings) = Text(s.close)
