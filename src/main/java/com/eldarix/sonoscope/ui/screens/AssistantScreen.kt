package com.eldarix.sonoscope.ui.screens

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eldarix.sonoscope.ai.AiConfig
import com.eldarix.sonoscope.data.ChatProject
import com.eldarix.sonoscope.data.LiveMeasurement
import com.eldarix.sonoscope.data.Project
import com.eldarix.sonoscope.data.SavedMeasurement
import com.eldarix.sonoscope.data.StoredMessage
import com.eldarix.sonoscope.data.SummaryLabels
import com.eldarix.sonoscope.ui.AssistantLaunch
import com.eldarix.sonoscope.ui.LocalOpenAccount
import com.eldarix.sonoscope.ui.MdBlock
import com.eldarix.sonoscope.ui.ProjectPicker
import com.eldarix.sonoscope.ui.ScreenHeader
import com.eldarix.sonoscope.ui.i18n.AppStrings
import com.eldarix.sonoscope.ui.i18n.LocalStrings
import com.eldarix.sonoscope.ui.i18n.backendErrorText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The AI assistant: a drawer of conversations grouped by device, the open chat with its
 * attached measurements, the provider setup card and the summary export. A pending
 * [AssistantLaunch] request (the Measure tool's "ask AI") is taken up when the screen opens.
 */
@Composable
fun AssistantScreen(model: AssistantViewModel = viewModel()) {
    val s = LocalStrings.current
    val chats by model.projects.collectAsStateWithLifecycle()
    val devices by model.allProjects.collectAsStateWithLifecycle()
    val active by model.active.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    // The settings providerReady() reads, collected so the screen follows them.
    val provider by model.settings.aiProvider.collectAsStateWithLifecycle()
    val apiKey by model.settings.aiApiKey.collectAsStateWithLifecycle()
    val vipToken by model.settings.vipToken.collectAsStateWithLifecycle()
    val vipAuthFailed by model.settings.vipAuthFailed.collectAsStateWithLifecycle()
    // Keyed on the four collected settings, so providerReady() runs again whenever any of them
    // changes.
    val ready = remember(provider, apiKey, vipToken, vipAuthFailed) { model.providerReady() }
    var showSetup by rememberSaveable { mutableStateOf(false) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // Runs once each time the screen enters composition. consume() hands over a pending request
    // only once and yields null when there is none.
    LaunchedEffect(Unit) {
        model.refresh()
        AssistantLaunch.consume()?.let { model.handleLaunch(it, s.defaultChatName) }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                ConversationDrawer(model, chats, devices, active?.id) { scope.launch { drawerState.close() } }
            }
        },
    ) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { scope.launch { drawerState.open() } }) {
                    Icon(Icons.Filled.Menu, contentDescription = s.ext.chatListPanel)
                }
                Box(Modifier.weight(1f)) { ScreenHeader(title = s.aiTitle, subtitle = s.aiSubtitle, helpText = s.helpAi) }
                IconButton(onClick = { showSetup = !showSetup }) {
                    Icon(Icons.Filled.Settings, contentDescription = s.configureAi)
                }
            }
            Spacer(Modifier.height(8.dp))
            // The card is forced open while the provider is not ready. Saving only clears the
            // manual toggle.
            if (!ready || showSetup) {
                ProviderSetupCard(model, ready) { showSetup = false }
                Spacer(Modifier.height(8.dp))
            }
            error?.let {
                // Errors that backendErrorText does not map fall back to the raw text after the
                // prefix.
                WarningCard(s.backendErrorText(it) ?: "${s.aiErrorPrefix}: $it")
                Spacer(Modifier.height(8.dp))
            }
            val a = active
            if (a != null) {
                ChatDetail(model, a, Modifier.weight(1f))
            } else {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (chats.isEmpty()) {
                        Text(s.noChats, color = MaterialTheme.colorScheme.secondary)
                        Spacer(Modifier.height(12.dp))
                    }
                    Button(onClick = { model.newChat(s.defaultChatName, null) }) { Text(s.newChat) }
                    if (chats.isNotEmpty()) {
                        OutlinedButton(onClick = { scope.launch { drawerState.open() } }) { Text(s.ext.chatListPanel) }
                    }
                }
            }
        }
    }
}

/** The provider setup: vip signs in through the account screen, the others take base URL, model and key. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProviderSetupCard(model: AssistantViewModel, ready: Boolean, onSaved: () -> Unit) {
    val s = LocalStrings.current
    val settings = model.settings
    val openAccount = LocalOpenAccount.current
    // These are local drafts seeded once from settings. Nothing is stored until Save, and later
    // settings changes do not refresh them.
    var provider by remember { mutableStateOf(settings.aiProvider.value) }
    var baseUrl by remember { mutableStateOf(settings.aiBaseUrl.value) }
    var aiModel by remember { mutableStateOf(settings.aiModel.value) }
    var key by remember { mutableStateOf(settings.aiApiKey.value) }
    val vipToken by settings.vipToken.collectAsStateWithLifecycle()
    val vipEmail by settings.vipEmail.collectAsStateWithLifecycle()
    val vipAuthFailed by settings.vipAuthFailed.collectAsStateWithLifecycle()
    val providers = listOf(
        "vip" to s.providerVip, "openai" to "OpenAI", "claude" to "Claude",
        "gemini" to "Gemini", "deepseek" to "DeepSeek",
    )
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp).heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            Text(s.configureAi, style = MaterialTheme.typography.titleSmall)
            if (!ready) Text(s.aiNotConfigured, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
            Spacer(Modifier.height(8.dp))
            Text(s.aiProviderLabel, style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                providers.forEach { (id, label) ->
                    FilterChip(selected = provider == id, onClick = { provider = id }, label = { Text(label) })
                }
            }
            // For vip, Save stores only the provider. The base URL, model and key drafts are left
            // unsaved.
            if (provider == "vip") {
                when {
                    vipToken.isBlank() -> Text(s.aiSignInHint, style = MaterialTheme.typography.bodySmall)
                    vipAuthFailed -> Text(s.ext.errSessionExpired, style = MaterialTheme.typography.bodySmall)
                    else -> Text("${s.vipSignedInAs} $vipEmail", style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The sign-in button appears only without a token or after a failed auth, and
                    // its label tells the two cases apart.
                    if (vipToken.isBlank() || vipAuthFailed) {
                        OutlinedButton(onClick = openAccount) {
                            Text(if (vipAuthFailed) s.ext.signInAgain else s.logIn)
                        }
                    }
                    Button(onClick = { settings.setAiProvider("vip"); onSaved() }) { Text(s.save) }
                }
            } else {
                OutlinedTextField(
                    value = baseUrl, onValueChange = { baseUrl = it }, singleLine = true,
                    label = { Text(s.aiBaseUrl) }, placeholder = { Text(AiConfig.defaultBaseUrl(provider)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = aiModel, onValueChange = { aiModel = it }, singleLine = true,
                    label = { Text(s.aiModel) }, placeholder = { Text(AiConfig.defaultModel(provider)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = key, onValueChange = { key = it }, singleLine = true,
                    label = { Text(s.aiApiKey) }, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // All fields are trimmed, and the provider is saved together with them.
                Button(onClick = {
                    settings.setAiConfig(provider, baseUrl.trim(), aiModel.trim(), key.trim())
                    onSaved()
                }) { Text(s.save) }
            }
        }
    }
}

/** The conversations, grouped under their device projects, with the chats of no (or a deleted) device last. */
@Composable
private fun ConversationDrawer(
    vm: AssistantViewModel,
    chats: List<ChatProject>,
    devices: List<Project>,
    activeId: String?,
    close: () -> Unit,
) {
    val s = LocalStrings.current
    // Each holds the item its dialog acts on. Null means that dialog is closed.
    var moving by remember { mutableStateOf<ChatProject?>(null) }
    var deleting by remember { mutableStateOf<ChatProject?>(null) }
    var deletingDevice by remember { mutableStateOf<Project?>(null) }

    @Composable
    fun ChatRow(c: ChatProject) {
        NavigationDrawerItem(
            label = {
                Column {
                    Text(c.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${c.messages.size} ${s.messagesSuffix}", style = MaterialTheme.typography.labelSmall)
                }
            },
            selected = c.id == activeId,
            onClick = { vm.open(c.id); close() },
            badge = {
                Row {
                    IconButton(onClick = { moving = c }) {
                        Icon(Icons.AutoMirrored.Filled.DriveFileMove, contentDescription = s.moveToProject,
                            tint = MaterialTheme.colorScheme.secondary)
                    }
                    IconButton(onClick = { deleting = c }, content = AssistantScreenConversationDrawerDeleteIconClosure(s))
                }
            },
        )
    }

    Column(Modifier.fillMaxHeight().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Text(s.ext.chatListPanel, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Button(onClick = { vm.newChat(s.defaultChatName, null); close() }) {
            Icon(Icons.Filled.Add, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(s.newChat)
        }
        Spacer(Modifier.height(8.dp))
        if (chats.isEmpty()) Text(s.noChats, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
        devices.forEach { d ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Folder, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(d.name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                IconButton(onClick = { vm.newChat(s.defaultChatName, d.id); close() }) {
                    Icon(Icons.Filled.Add, contentDescription = "${s.newChat} ${d.name}")
                }
                IconButton(onClick = { deletingDevice = d }) {
                    Icon(Icons.Filled.Delete, contentDescription = "${s.deleteProjectTitle} ${d.name}",
                        tint = MaterialTheme.colorScheme.secondary)
                }
            }
            chats.filter { it.projectId == d.id }.forEach { ChatRow(it) }
        }
        // Loose chats are those whose projectId is null or names no device in the list. They are
        // drawn after every device group.
        val loose = chats.filter { c -> devices.none { it.id == c.projectId } }
        // The heading only separates them from device groups, so it is left out when there are no
        // devices.
        if (loose.isNotEmpty() && devices.isNotEmpty()) {
            Text(s.ungrouped, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(vertical = 8.dp))
        }
        loose.forEach { ChatRow(it) }
    }

    moving?.let { c ->
        var target by remember(c) { mutableStateOf(c.projectId) }
        AlertDialog(
            onDismissRequest = { moving = null },
            confirmButton = {
                TextButton(onClick = { vm.moveChatToDevice(c.id, target); moving = null }) { Text(s.moveToProject) }
            },
            dismissButton = { TextButton(onClick = { moving = null }) { Text(s.cancel) } },
            title = { Text(s.moveToProject) },
            text = {
                ProjectPicker(
                    projects = devices,
                    selectedId = target,
                    onSelect = { target = it },
                    onCreate = { name -> vm.createProject(name) },
                    onDelete = { id -> vm.deleteProject(id) },
                )
            },
        )
    }
    deleting?.let { c ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = { TextButton(onClick = { vm.deleteChat(c.id); deleting = null }) { Text(s.delete) } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(s.cancel) } },
            title = { Text(s.deleteChatTitle) },
            text = { Text("\"${c.name}\" — ${s.deleteChatText}") },
        )
    }
    deletingDevice?.let { d ->
        AlertDialog(
            onDismissRequest = { deletingDevice = null },
            confirmButton = { TextButton(onClick = { vm.deleteProject(d.id); deletingDevice = null }) { Text(s.delete) } },
            dismissButton = { TextButton(onClick = { deletingDevice = null }) { Text(s.cancel) } },
            title = { Text(s.deleteProjectTitle) },
            text = { Text("\"${d.name}\" — ${s.deleteProjectText}") },
        )
    }
}

/** The open chat: its bar, attachments, messages, the streaming reply and the input. */
@Composable
private fun ChatDetail(vm: AssistantViewModel, project: ChatProject, modifier: Modifier) {
    val s = LocalStrings.current
    val sending = vm.sending.collectAsStateWithLifecycle()
    val streaming by vm.streaming.collectAsStateWithLifecycle()
    val prefill by vm.pendingPrefill.collectAsStateWithLifecycle()
    val saved by vm.allMeasurements.collectAsStateWithLifecycle()
    val liveRecent by LiveMeasurement.recent.collectAsStateWithLifecycle()
    val editTarget = remember { mutableStateOf<StoredMessage?>(null) }
    // The draft is saved per chat id, so switching chats starts another draft.
    var input by rememberSaveable(project.id) { mutableStateOf("") }
    var renaming by remember { mutableStateOf(false) }
    var attaching by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    // A snapshot taken per project value. The edit dialog finds its message in it by identity, so
    // it has to be the same list the rows were built from.
    val items = remember(project) { project.messages.toList() }
    val listState = rememberLazyListState()

    // A prefill is a (chat id, text) pair. It is taken only by the chat it names and then cleared,
    // so it is applied once.
    LaunchedEffect(prefill, project.id) {
        prefill?.let { (id, text) ->
            if (id == project.id) {
                input = text
                vm.pendingPrefill.value = null
            }
        }
    }
    // Re-runs when a message arrives or the streamed text grows. The target index lies past the
    // last message, so the list follows to its end.
    LaunchedEffect(items.size, streaming?.length) {
        if (items.isNotEmpty() || streaming != null) listState.scrollToItem(items.size + 1)
    }

    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                project.name, style = MaterialTheme.typography.titleMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { renaming = true }) { Icon(Icons.Filled.Edit, contentDescription = s.renameChat) }
            IconButton(onClick = { attaching = true }) { Icon(Icons.Filled.AttachFile, contentDescription = s.attachData) }
            IconButton(
                onClick = { vm.summaryMd.value = null; exporting = true },
                enabled = items.isNotEmpty() && !sending.value,
            ) { Icon(Icons.Filled.Summarize, contentDescription = s.ext.exportSummary) }
        }
        // Live ids resolve against the recent live list and all others against saved measurements.
        // Ids that resolve to nothing are left out of the line.
        val attached = project.attachedIds.mapNotNull { id ->
            if (LiveMeasurement.isLiveId(id)) liveRecent.firstOrNull { it.id == id } else saved.firstOrNull { it.id == id }
        }
        if (attached.isNotEmpty()) {
            Text(
                "${s.attachedData}: " + attached.joinToString(", ") { it.name },
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary,
            )
            if (attached.any { LiveMeasurement.isLiveId(it.id) }) {
                Text(s.ext.liveAttachedHint, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            // The guide appears only in an empty chat with no reply in progress.
            if (items.isEmpty() && !sending.value) {
                item { NewChatGuide(project.id, hasMeasurements = saved.isNotEmpty() || liveRecent.isNotEmpty()) { vm.send(it, s.ext.attachmentsUpdated) } }
            }
            items(
                items.size,
                itemContent = AssistantScreenChatDetailMessageItemClosure(
                    items, project, sending, vm, editTarget, s,
                ),
            )
            if (sending.value) {
                // Shows the placeholder until the first streamed characters arrive.
                item { MessageBubble(false, streaming?.takeIf { it.isNotEmpty() } ?: s.thinking) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input, onValueChange = { input = it },
                maxLines = 5, modifier = Modifier.weight(1f),
            )
            if (sending.value) {
                IconButton(onClick = { vm.stopGenerating() }) { Icon(Icons.Filled.Stop, contentDescription = s.stop) }
            } else {
                // The field is cleared only when it held text, so blank input is left as it was.
                IconButton(onClick = {
                    vm.send(input, s.ext.attachmentsUpdated)
                    if (input.isNotBlank()) input = ""
                }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = s.send) }
            }
        }
    }

    // The edited message is looked up by identity in the snapshot. If it is not found, nothing is
    // resent, but the dialog still closes.
    editTarget.value?.let { target ->
        var text by remember(target) { mutableStateOf(target.content) }
        AlertDialog(
            onDismissRequest = { editTarget.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val index = items.indexOfFirst { it === target }
                    if (index >= 0) vm.editAndResend(index, text)
                    editTarget.value = null
                }) { Text(s.send) }
            },
            dismissButton = { TextButton(onClick = { editTarget.value = null }) { Text(s.cancel) } },
            title = { Text(s.editMessage) },
            text = {
                Column {
                    Text(s.editResendHint, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = text, onValueChange = { text = it }, maxLines = 8)
                }
            },
        )
    }
    if (renaming) {
        // Seeded from the chat's current name each time the rename dialog opens for this chat.
        var name by remember(project.id) { mutableStateOf(project.name) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            confirmButton = { TextButton(onClick = { vm.renameActive(name); renaming = false }) { Text(s.rename) } },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text(s.cancel) } },
            title = { Text(s.renameChat) },
            text = {
                OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, label = { Text(s.chatName) })
            },
        )
    }
    if (attaching) AttachDialog(vm, project, saved, liveRecent) { attaching = false }
    if (exporting) SummaryDialog(vm, project) { exporting = false }
}

/** Picks the measurements the chat carries: the live ones from the Measure tool first, then the saved ones. */
@Composable
private fun AttachDialog(
    vm: AssistantViewModel,
    project: ChatProject,
    saved: List<SavedMeasurement>,
    liveRecent: List<SavedMeasurement>,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    val current by LiveMeasurement.current.collectAsStateWithLifecycle()
    val dateFmt = remember { SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(s.close) } },
        title = { Text(s.attachPickerTitle) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(s.ext.attachPrivacyHint, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
                if (saved.isEmpty() && liveRecent.isEmpty()) Text(s.attachPickerEmpty, modifier = Modifier.padding(vertical = 12.dp))
                liveRecent.forEach { m ->
                    val label = if (m.id == current?.id) s.ext.liveUnsavedLabel else s.ext.liveRecentLabel
                    AttachRow(m.id in project.attachedIds, label, "${m.name} · ${dateFmt.format(Date(m.timestamp))}") { vm.toggleAttach(m.id) }
                }
                saved.forEach { m ->
                    AttachRow(m.id in project.attachedIds, m.name, dateFmt.format(Date(m.timestamp))) { vm.toggleAttach(m.id) }
                }
            }
        },
    )
}

@Composable
private fun AttachRow(checked: Boolean, title: String, detail: String, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        Column {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(detail, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
        }
    }
}

/** Summary of the open chat: generated on request, then saved through the document picker or shared. */
@Composable
private fun SummaryDialog(vm: AssistantViewModel, project: ChatProject, onDismiss: () -> Unit) {
    val s = LocalStrings.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val summarizing by vm.summarizing.collectAsStateWithLifecycle()
    val md by vm.summaryMd.collectAsStateWithLifecycle()
    var format by rememberSaveable { mutableStateOf("pdf") }
    // Any value other than pdf or png falls through to markdown.
    val (mime, ext) = when (format) {
        "pdf" -> "application/pdf" to "pdf"
        "png" -> "image/png" to "png"
        else -> "text/markdown" to "md"
    }
    val labels = SummaryLabels(
        defaultTitle = s.ext.exportDefaultTitle,
        watermark = ctx.applicationInfo.loadLabel(ctx.packageManager).toString(),
        appendixTitle = s.ext.exportAppendix,
        brandLine = s.ext.exportBrandLine,
        kicker = s.ext.exportKicker,
        metaLine = "${project.name} · ${SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())}",
    )
    // Locale.US keeps the stamp in ASCII digits whatever the device locale, giving a name like
    // summary-yyyyMMdd-HHmm.pdf.
    val fileName = "summary-${SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())}.$ext"
    // Remembered per MIME type, so choosing another format gives the picker a new document type.
    val contract = remember(mime) { ActivityResultContracts.CreateDocument(mime) }
    // A null uri means the picker was cancelled, so nothing is saved.
    val saver = rememberLauncherForActivityResult(contract) { uri -> if (uri != null) vm.saveSummary(uri, format, labels) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(s.ext.exportSummary) },
        text = {
            Column {
                listOf("pdf" to s.ext.exportFormatPdf, "png" to s.ext.exportFormatImage, "md" to s.ext.exportFormatMd)
                    .forEach { (id, label) ->
                        Row(Modifier.fillMaxWidth().clickable { format = id }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = format == id, onClick = { format = id })
                            Text(label)
                        }
                    }
                Spacer(Modifier.height(8.dp))
                when {
                    summarizing -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(s.ext.exportGenerating, style = MaterialTheme.typography.bodySmall)
                    }
                    md == null -> Text(s.ext.exportCostHint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
                    else -> Text(md.orEmpty(), style = MaterialTheme.typography.bodySmall, maxLines = 8, overflow = TextOverflow.Ellipsis)
                }
            }
        },
        confirmButton = {
            if (md == null) {
                TextButton(onClick = { vm.generateSummary() }, enabled = !summarizing) { Text(s.ext.exportSummary) }
            } else {
                Row {
                    TextButton(onClick = { saver.launch(fileName) }) { Text(s.ext.exportSave) }
                    TextButton(onClick = {
                        scope.launch {
                            // A null file ends the share without opening the chooser.
                            val file = vm.buildShareFile(format, labels, fileName) ?: return@launch
                            // The authority must equal the one declared for this app's
                            // FileProvider, or getUriForFile throws.
                            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = mime
                                putExtra(Intent.EXTRA_STREAM, uri)
                                // Without this grant the receiving app cannot read the content
                                // uri.
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            ctx.startActivity(Intent.createChooser(send, s.ext.exportShare))
                        }
                    }) { Text(s.ext.exportShare) }
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(s.close) } },
    )
}

/** The start of an empty chat: what to tell the AI, and the setup wizard that writes it up. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NewChatGuide(chatId: String, hasMeasurements: Boolean, onSend: (String) -> Unit) {
    val s = LocalStrings.current
    val w = s.ext.wizard
    // Wizard state is kept per chat. Step values 0 to questions.size - 1 are questions, and
    // questions.size is the summary page.
    var wizardOpen by rememberSaveable(chatId) { mutableStateOf(true) }
    var step by rememberSaveable(chatId) { mutableIntStateOf(0) }
    // One answer list and one custom field per question, both indexed by step.
    val chosen = remember(chatId) { w.questions.map { mutableStateListOf<String>() } }
    val custom = remember(chatId) { w.questions.map { mutableStateOf("") } }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(s.newChatGuideTitle, style = MaterialTheme.typography.titleSmall)
                Text(s.newChatGuideBody, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(6.dp))
                Text(s.newChatGuideExamplesTitle, style = MaterialTheme.typography.labelLarge)
                Text(s.newChatGuideExamples, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(6.dp))
                Text(
                    if (hasMeasurements) s.newChatGuideAttach else s.newChatGuideMeasureFirst,
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary,
                )
            }
        }
        if (wizardOpen && w.questions.isNotEmpty()) Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(w.intro, style = MaterialTheme.typography.titleSmall)
                if (step == 0) Text(w.introBody, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(6.dp))
                if (step < w.questions.size) {
                    val q = w.questions[step]
                    Text("${step + 1}/${w.questions.size} · ${q.title}", style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        q.options.forEach { o ->
                            FilterChip(
                                selected = o in chosen[step],
                                onClick = { if (o in chosen[step]) chosen[step].remove(o) else chosen[step].add(o) },
                                label = { Text(o) },
                            )
                        }
                    }
                    OutlinedTextField(
                        value = custom[step].value, onValueChange = { custom[step].value = it },
                        label = { Text(w.customLabel) }, placeholder = { Text(q.customHint) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    Text(w.summaryTitle, style = MaterialTheme.typography.labelLarge)
                }
                val summary = buildString {
                    appendLine(w.summaryPrefix)
                    w.questions.forEachIndexed { i, q ->
                        val parts = chosen[i] + listOfNotNull(custom[i].value.trim().ifEmpty { null })
                        appendLine("- ${q.title}: ${parts.joinToString(", ").ifEmpty { w.notFilled }}")
                    }
                    append(w.summaryClosing)
                }
                if (step == w.questions.size) Text(summary, style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { wizardOpen = false }) { Text(w.skipAll) }
                    Spacer(Modifier.weight(1f))
                    if (step > 0) TextButton(onClick = { step-- }) { Text(w.back) }
                    if (step < w.questions.size) {
                        Button(onClick = { step++ }) { Text(w.next) }
                    } else {
                        Button(onClick = { onSend(summary) }) { Text(w.sendSetup) }
                    }
                }
            }
        }
    }
}

/** One chat message: the user's on the right as typed, the assistant's on the left drawn from its markdown. */
@Composable
fun MessageBubble(isUser: Boolean, text: String) {
    val s = LocalStrings.current
    val clipboard = LocalClipboardManager.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start) {
        Surface(
            color = if (isUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.padding(vertical = 4.dp).widthIn(max = 340.dp),
        ) {
            Column(Modifier.padding(start = 10.dp, top = 8.dp, end = 4.dp)) {
                if (isUser) {
                    Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(end = 6.dp))
                } else {
                    // Reparsed only when the text changes. A streaming reply is parsed again on
                    // every chunk.
                    val blocks = remember(text) { parseMarkdown(text) }
                    Column(Modifier.padding(end = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        blocks.forEach { MdBlockView(it) }
                    }
                }
                IconButton(
                    onClick = { clipboard.setText(AnnotatedString(text)) },
                    modifier = Modifier.size(28.dp).align(Alignment.End),
                ) { Icon(Icons.Filled.ContentCopy, contentDescription = s.copyMessage, modifier = Modifier.size(14.dp)) }
            }
        }
    }
}

@Composable
private fun MdBlockView(b: MdBlock) {
    val body = MaterialTheme.typography.bodyMedium
    when (b) {
        is MdBlock.Heading -> Text(
            inlineMd(b.text), fontWeight = FontWeight.Bold,
            style = when (b.level) {
                1 -> MaterialTheme.typography.titleLarge
                2 -> MaterialTheme.typography.titleMedium
                else -> MaterialTheme.typography.titleSmall
            },
        )
        is MdBlock.Paragraph -> Text(inlineMd(b.text), style = body)
        is MdBlock.Bullet -> Row(Modifier.padding(start = (b.indent * 12).dp)) {
            Text(b.marker, style = body, modifier = Modifier.padding(end = 6.dp))
            Text(inlineMd(b.text), style = body)
        }
        is MdBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
            Box(Modifier.width(3.dp).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
            Text(inlineMd(b.text), style = body, fontStyle = FontStyle.Italic, modifier = Modifier.padding(start = 8.dp))
        }
        is MdBlock.Table -> {
            // Cells are laid out by column width. Missing cells of a short row draw empty, and
            // cells past the last width are not drawn.
            val widths = b.columnWidths()
            Column(Modifier.horizontalScroll(rememberScrollState())) {
                (listOf(b.header) + b.rows).forEachIndexed { r, row ->
                    Row {
                        widths.forEachIndexed { c, w ->
                            Text(
                                inlineMd(row.getOrElse(c) { "" }),
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = if (r == 0) FontWeight.Bold else null,
                                modifier = Modifier.width(w.dp).padding(4.dp),
                            )
                        }
                    }
                    // The divider spans the summed column widths, matching the row width inside
                    // the scroll.
                    HorizontalDivider(Modifier.width(widths.sum().dp))
                }
            }
        }
        is MdBlock.Code -> Surface(color = MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(6.dp)) {
            Column(Modifier.horizontalScroll(rememberScrollState()).padding(8.dp)) {
                b.lines.forEach {
                    Text(it, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace, softWrap = false)
                }
            }
        }
        MdBlock.Rule -> HorizontalDivider(Modifier.padding(vertical = 4.dp))
    }
}

/** **bold** and `code` spans of one markdown line. */
private fun inlineMd(text: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    while (i < text.length) {
        // "**" is tested before "`". A mark with no closing partner is written out literally, one
        // character at a time.
        val mark = when {
            text.startsWith("**", i) -> "**"
            text[i] == '`' -> "`"
            else -> null
        }
        val end = if (mark != null) text.indexOf(mark, i + mark.length) else -1
        if (mark != null && end >= 0) {
            val style = if (mark == "**") SpanStyle(fontWeight = FontWeight.Bold) else SpanStyle(fontFamily = FontFamily.Monospace)
            // The inner text is appended as is, so spans do not nest. For example, "a **b** `c`"
            // gives plain "a ", bold "b", plain " " and monospace "c".
            withStyle(style) { append(text.substring(i + mark.length, end)) }
            i = end + mark.length
        } else {
            append(text[i])
            i++
        }
    }
}

/**
 * One to six # characters followed by whitespace. "#Title" without a space stays paragraph text.
 */
private val HEADING = Regex("^(#{1,6})\\s+(.*)$")
/**
 * Three or more of one character, with nothing else, on a trimmed line.
 */
private val RULE = Regex("^(-{3,}|\\*{3,}|_{3,})$")
/**
 * Matched against the untrimmed line so the leading whitespace can give the indent. Numbered
 * markers take "1." or "1)".
 */
private val BULLET = Regex("^(\\s*)([-*+]|\\d+[.)])\\s+(.*)$")
private val TABLE_SEPARATOR = Regex("^[\\s|:-]+$")

/** Splits a reply into [MdBlock]s: headings, paragraphs, bullets, quotes, tables, fenced code and rules. */
internal fun parseMarkdown(md: String): List<MdBlock> {
    val out = mutableListOf<MdBlock>()
    val para = mutableListOf<String>()
    fun flush() {
        if (para.isNotEmpty()) out += MdBlock.Paragraph(para.joinToString("\n"))
        para.clear()
    }
    // CRLF is turned into LF, so no stray carriage return ends up in the lines.
    val lines = md.replace("\r\n", "\n").split('\n')
    var i = 0
    while (i < lines.size) {
        val raw = lines[i]
        val line = raw.trim()
        val bullet = BULLET.find(raw)
        when {
            // Lines up to the closing fence are kept untrimmed, and text after the opening fence
            // becomes the label. An unclosed fence takes the rest of the reply, and the closing
            // fence line is skipped by the i++ below.
            line.startsWith("```") -> {
                flush()
                val code = mutableListOf<String>()
                i++
                while (i < lines.size && !lines[i].trim().startsWith("```")) code += lines[i++]
                out += MdBlock.Code(line.removePrefix("```").trim(), code)
            }
            // A blank line ends the current paragraph.
            line.isEmpty() -> flush()
            HEADING.matches(line) -> {
                flush()
                val m = HEADING.find(line)!!
                // The level is the count of # characters, and trailing # characters are stripped.
                // For example, "## Title ##" gives level 2, "Title".
                out += MdBlock.Heading(m.groupValues[1].length, m.groupValues[2].trim().trimEnd('#').trim())
            }
            RULE.matches(line) -> { flush(); out += MdBlock.Rule }
            line.startsWith(">") -> {
                flush()
                val quote = mutableListOf(line.removePrefix(">").trim())
                // Consecutive lines starting with > join one quote, each with its marker removed.
                while (i + 1 < lines.size && lines[i + 1].trim().startsWith(">")) quote += lines[++i].trim().removePrefix(">").trim()
                out += MdBlock.Quote(quote.joinToString("\n"))
            }
            line.startsWith("|") -> {
                flush()
                val rows = mutableListOf(line)
                // Consecutive lines starting with | form one table. Separator rows are dropped,
                // and the first remaining row is the header. A table of only separators adds
                // nothing.
                while (i + 1 < lines.size && lines[i + 1].trim().startsWith("|")) rows += lines[++i].trim()
                val cells = rows.filterNot { TABLE_SEPARATOR.matches(it) }
                    .map { r -> r.removePrefix("|").removeSuffix("|").split('|').map { it.trim() } }
                if (cells.isNotEmpty()) out += MdBlock.Table(cells.first(), cells.drop(1))
            }
            bullet != null -> {
                flush()
                val marker = bullet.groupValues[2]
                out += MdBlock.Bullet(
                    if (marker[0].isDigit()) marker else "•",
                    bullet.groupValues[3],
                    bullet.groupValues[1].replace("\t", "    ").length / 2,
                )
            }
            else -> para += line
        }
        i++
    }
    // Flushes the paragraph still open when the reply ends without a blank line.
    flush()
    return out
}

// ---- Actions of a message in the list (see the item content closure) ----

/** Edit action of a user message: opens the edit dialog on it. */
internal class AssistantScreenChatDetailEditClickClosure(
    val msg: StoredMessage,
    val editTarget: MutableState<StoredMessage?>,
) : () -> Unit {
    override fun invoke() {
        editTarget.value = msg
    }
}

internal fun AssistantScreenChatDetailEditIconClosure(s: AppStrings): @Composable () -> Unit = {
    Icon(Icons.Filled.Edit, contentDescription = s.editMessage, modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.secondary)
}

/** Retry action of the last message: generates the reply again. */
internal class AssistantScreenChatDetailRetryClickClosure(val vm: AssistantViewModel) : () -> Unit {
    override fun invoke() {
        vm.regenerate()
    }
}

internal fun AssistantScreenChatDetailRetryIconClosure(s: AppStrings): @Composable () -> Unit = {
    Icon(Icons.Filled.Refresh, contentDescription = s.regenerate, modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.secondary)
}
