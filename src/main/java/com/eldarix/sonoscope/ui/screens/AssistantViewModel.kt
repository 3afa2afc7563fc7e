package com.eldarix.sonoscope.ui.screens

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.eldarix.sonoscope.ai.AiConfig
import com.eldarix.sonoscope.ai.BackendClient
import com.eldarix.sonoscope.data.ChatProject
import com.eldarix.sonoscope.data.ChatStore
import com.eldarix.sonoscope.data.LiveMeasurement
import com.eldarix.sonoscope.data.MeasurementStore
import com.eldarix.sonoscope.data.Project
import com.eldarix.sonoscope.data.ProjectStore
import com.eldarix.sonoscope.data.SavedMeasurement
import com.eldarix.sonoscope.data.SettingsStore
import com.eldarix.sonoscope.data.StoredMessage
import com.eldarix.sonoscope.data.SummaryExporter
import com.eldarix.sonoscope.data.SummaryLabels
import com.eldarix.sonoscope.ui.AssistantLaunch
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the AI chat state (local conversations), their attached measurements and the
 * summary export.
 */
class AssistantViewModel(app: Application) : AndroidViewModel(app) {
    internal val chatStore = ChatStore(app)
    internal val measurementStore = MeasurementStore(app)
    private val projectStore = ProjectStore(app)
    val settings = SettingsStore.get(app)

    /** Resolves a measurement id to its full content, whichever store holds it. A
     *  live measurement only exists in LiveMeasurement's in-memory registry, so live
     *  ids are looked up there. */
    private fun resolveMeasurement(id: String): SavedMeasurement? =
        if (LiveMeasurement.isLiveId(id)) LiveMeasurement.get(id) else measurementStore.get(id)

    val projects = MutableStateFlow<List<ChatProject>>(emptyList())
    val allProjects = MutableStateFlow<List<Project>>(emptyList())
    val active = MutableStateFlow<ChatProject?>(null)
    /** All stored measurements, refreshed by [refresh] and on every attachment sync. */
    val allMeasurements = MutableStateFlow<List<SavedMeasurement>>(emptyList())
    /** The open chat's attached ids, snapshotted under [attachMutex], resolved through
     *  [resolveMeasurement] and sorted. */
    internal suspend fun attachedMeasurements(): List<SavedMeasurement> =
        attachMutex.withLock { active.value?.attachedIds?.toList() }.orEmpty()
            .mapNotNull { resolveMeasurement(it) }
            .sortedWith(AssistantViewModelAttachedMeasurementsSortedByClosure())

    /** Full content of [id], loaded on demand from the right store. */
    suspend fun fullMeasurement(id: String): SavedMeasurement? = withContext(Dispatchers.IO) {
        // The store lookup runs on the IO dispatcher.
        resolveMeasurement(id)
    }

    val sending = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    /** The assistant reply currently coming in (null = idle). */
    val streaming = MutableStateFlow<String?>(null)
    /** One-shot text handed over to prefill a chat's input. */
    val pendingPrefill = MutableStateFlow<Pair<String, String>?>(null) // (chat id, text)

    val summarizing = MutableStateFlow(false)
    val summaryMd = MutableStateFlow<String?>(null)

    /** Latest coroutine running a turn, kept so [stopGenerating] can cancel it. */
    @Volatile private var sendJob: Job? = null

    /** The attachment set each chat was last synced with, so [syncAttachments] can
     *  announce only newly attached measurements. In-memory only. */
    internal val lastSentAttachments = mutableMapOf<String, Set<String>>()
    /** "chatId:measurementId" pairs the user detached: chat-scoped, so detaching from
     *  one chat doesn't propagate to another chat of the same device. */
    internal val autoAttachDismissed = mutableSetOf<String>()

    /** Guards every read-modify-write of a chat's stored `attachedIds` — [prepareConversation],
     *  [toggleAttach] and [syncAttachments] all do `ChatStore.get(id)` → mutate → `save(...)`,
     *  and [attachedMeasurements] reads its snapshot under it. Without serializing them one
     *  call could clobber the attachment change another one just wrote to disk. */
    internal val attachMutex = Mutex()

    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            // The three lists are loaded and published one after another, not as one consistent
            // snapshot.
            projects.value = chatStore.list()
            allProjects.value = projectStore.list()
            allMeasurements.value = measurementStore.list()
        }
    }

    /** Creates a new chat named [name], optionally under the project [projectId]. */
    fun newChat(name: String, projectId: String?) {
        viewModelScope.launch(Dispatchers.IO, block = AssistantViewModelNewChatClosure(projectId, this, name))
    }

    /** Suspends until the store write lands so the caller sees the id immediately. */
    suspend fun createProject(name: String): String = withContext(Dispatchers.IO) {
        // The list is reloaded after the create, so allProjects already holds the new project when
        // the id returns.
        val p = projectStore.create(name)
        allProjects.value = projectStore.list()
        p.id
    }

    /** Handles a request from another screen to open AI Chat. */
    fun handleLaunch(req: AssistantLaunch.Request, newSessionName: String) {
        viewModelScope.launch(Dispatchers.IO, block = AssistantViewModelHandleLaunchClosure(req, this, newSessionName))
    }

    /** Unbinds the device project's measurements first (back to plain measurements). */
    fun deleteProject(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            projectStore.delete(id)
            // Measurements are unbound one by one from a single list read.
            measurementStore.list().filter { it.projectId == id }.forEach {
                measurementStore.assignProject(it.id, null)
            }
            allProjects.value = projectStore.list()
            allMeasurements.value = measurementStore.list()
        }
    }

    /** Opens a conversation; a pending prefill aimed at another chat is dropped. */
    fun open(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // A stale prefill from another chat dies with the switch, before any work.
            if (pendingPrefill.value?.first != id) pendingPrefill.value = null
            // A chat that vanished from the store makes active null.
            active.value = prepareConversation(id)
            error.value = null
        }
    }

    /**
     * The store work [open] does for a chat, under [attachMutex] so it can't interleave
     * with a concurrent [syncAttachments]/[toggleAttach] write to the same chat's record
     * (see [attachMutex]).
     *
     * Prunes attached ids of live measurements that no longer exist (the id would
     * otherwise hang around in attachedIds forever, never resolving back to anything),
     * then tops the chat up with the current live measurement.
     * Returns null if the chat vanished from the store.
     */
    internal suspend fun prepareConversation(id: String): ChatProject? = attachMutex.withLock {
        val c = chatStore.get(id) ?: return@withLock null
        // Only live ids are checked; stored measurement ids are never pruned here.
        val staleLive = c.attachedIds.filter {
            LiveMeasurement.isLiveId(it) && LiveMeasurement.get(it) == null
        }
        if (staleLive.isNotEmpty()) {
            // Saved only when something was pruned, so an unchanged chat costs no write.
            c.attachedIds.removeAll(staleLive.toSet())
            chatStore.save(c)
        }
        // Baseline = what's attached now: loading a chat must not announce files it already had.
        lastSentAttachments[id] = c.attachedIds.toSet()
        // Attach the current live measurement right away instead of waiting for the
        // next syncAttachments pass, unless the user detached it from this chat.
        LiveMeasurement.current.value?.let { live ->
            if (live.id !in c.attachedIds && "$id:${live.id}" !in autoAttachDismissed) {
                c.attachedIds.add(live.id)
                chatStore.save(c)
            }
        }
        c
    }

    /** Move one conversation to a device project. */
    fun moveChatToDevice(chatId: String, deviceId: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            val c = chatStore.get(chatId) ?: return@launch
            // Nothing to save when the chat is already under this project.
            if (c.projectId == deviceId) return@launch
            c.projectId = deviceId
            chatStore.save(c)
            projects.value = chatStore.list()
        }
    }

    fun renameActive(name: String) {
        val a = active.value ?: return
        viewModelScope.launch(Dispatchers.IO, block = AssistantViewModelRenameActiveClosure(a, name, this))
    }

    fun deleteChat(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            chatStore.delete(id)
            // Clears the open chat if it was the one deleted, so the screen doesn't keep showing
            // it.
            if (active.value?.id == id) active.value = null
            refresh()
        }
    }

    /** Add/remove a measurement from the open conversation. The persist+publish runs
     *  under [attachMutex] like every other attached-set writer, and the dismissed set
     *  is updated inside the same lock. */
    fun toggleAttach(measurementId: String) {
        val a = active.value ?: return
        val chatId = a.id
        viewModelScope.launch(Dispatchers.IO) {
            attachMutex.withLock {
                // Returning out of withLock still releases attachMutex, because withLock unlocks
                // in a finally block.
                val c = chatStore.get(chatId) ?: return@launch
                if (measurementId in c.attachedIds) {
                    c.attachedIds.remove(measurementId)
                    // Detaching sticks for THIS chat only (cross-device + this-device
                    // auto-attach alike won't re-add it here; other chats unaffected).
                    autoAttachDismissed += "$chatId:$measurementId"
                } else {
                    c.attachedIds.add(measurementId)
                    autoAttachDismissed -= "$chatId:$measurementId"
                }
                chatStore.save(c)
                // Republish only if this chat is still the open one, so a switch made meanwhile
                // isn't overwritten.
                if (active.value?.id == chatId) active.value = chatStore.get(chatId)
            }
        }
    }

    fun aiConfig(): AiConfig {
        val provider = settings.aiProvider.value
        return AiConfig(
            provider = provider,
            baseUrl = settings.aiBaseUrl.value.ifBlank { AiConfig.defaultBaseUrl(provider) },
            model = settings.aiModel.value.ifBlank { AiConfig.defaultModel(provider) },
            apiKey = settings.aiApiKey.value,
        )
    }

    /**
     * The "vip" provider needs a token and no recorded auth failure; every other provider only
     * needs a non-blank API key.
     */
    fun providerReady(): Boolean = when (settings.aiProvider.value) {
        "vip" -> settings.vipToken.value.isNotBlank() && !settings.vipAuthFailed.value
        else -> settings.aiApiKey.value.isNotBlank()
    }

    /** Generates the summary of the open chat. */
    fun generateSummary() {
        val a = active.value ?: return
        // Refuses a second summary while one is running and skips chats with no messages.
        if (summarizing.value || a.messages.isEmpty()) return
        summarizing.value = true
        error.value = null
        viewModelScope.launch(block = AssistantViewModelGenerateSummaryClosure(a, this))
    }

    /** Caches the backend account and its feature flags in the settings. */
    internal fun applyAccountCache(account: BackendClient.Account) {
        settings.setCachedAccount(
            BackendClient.accountToJson(account).toString(),
            account.features,
            account.svip || account.hero,
        )
    }

    /** The error code of a failed backend call (else the message); an auth error marks
     *  the VIP login as failed. */
    internal fun failureCode(e: Exception): String {
        val backendError = e as? BackendClient.BackendException
        // A backend error that carries an account still refreshes the cached account.
        backendError?.account?.let { applyAccountCache(it) }
        val code = backendError?.code
        if (BackendClient.isAuthError(code)) settings.markVipAuthFailed()
        // Falls back from the backend code to the exception message and finally to "error".
        return code ?: e.message ?: "error"
    }

    /** Write the generated summary to a file the user picked, as PDF, PNG or markdown. */
    fun saveSummary(uri: Uri, format: String, labels: SummaryLabels) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // openOutputStream may return null, in which case nothing is written and no error
                // is reported.
                getApplication<Application>().contentResolver.openOutputStream(uri)?.use { out ->
                    writeSummaryTo(out, format, labels)
                }
            }.onFailure { error.value = it.message }
        }
    }

    private suspend fun writeSummaryTo(out: OutputStream, format: String, labels: SummaryLabels) {
        // Without a generated summary nothing is written.
        val md = summaryMd.value ?: return
        val atts = attachedMeasurements()
        // Any format other than "pdf" or "png" is written as a markdown document in UTF-8.
        when (format) {
            "pdf" -> SummaryExporter.writePdf(out, md, atts, labels)
            "png" -> SummaryExporter.writeLongImage(out, md, atts, labels)
            else -> out.write(
                SummaryExporter.markdownDocument(md, atts, labels).toByteArray(Charsets.UTF_8)
            )
        }
    }

    /** Render the summary to a cache file for the share sheet. */
    suspend fun buildShareFile(format: String, labels: SummaryLabels, fileName: String): File? =
        withContext(Dispatchers.IO) {
            runCatching {
                // mkdirs is harmless when the directory already exists.
                val dir = File(getApplication<Application>().cacheDir, "share").apply { mkdirs() }
                File(dir, fileName).also { f ->
                    f.outputStream().use { writeSummaryTo(it, format, labels) }
                }
            }.onFailure { error.value = it.message }.getOrNull()
        }

    /**
     * Sync the chat's attached set under [attachMutex]: auto-attaches the measurements of
     * the chat's device project and the current live measurement (unless the user detached
     * them in this chat), then returns a notice naming what was attached since the last
     * sync, or null when nothing new joined.
     * @param noticeFormat template with one `%s` for the comma-joined names.
     */
    private suspend fun syncAttachments(chatId: String, noticeFormat: String): String? {
        // Refresh first so the names and the auto-attach see the current measurements.
        val all = measurementStore.list().also { allMeasurements.value = it }
        val added = attachMutex.withLock {
            val c = chatStore.get(chatId) ?: return@withLock emptySet<String>()
            // With no baseline for this chat, the current set counts as already announced, so only
            // what this pass adds is named. Example: baseline {a}, project adds b, live adds L,
            // giving after {a, b, L} and added {b, L}.
            val before = lastSentAttachments[chatId] ?: c.attachedIds.toSet()
            c.projectId?.let { pid ->
                all.filter { it.projectId == pid && it.id !in c.attachedIds }
                    .forEach { if (("$chatId:${it.id}") !in autoAttachDismissed) c.attachedIds.add(it.id) }
            }
            // The live measurement joins as well, unless dismissed in this chat.
            LiveMeasurement.current.value?.let { live ->
                if (live.id !in c.attachedIds && ("$chatId:${live.id}") !in autoAttachDismissed) c.attachedIds.add(live.id)
            }
            chatStore.save(c)
            // Same guard as in toggleAttach: a chat that is no longer open isn't pushed into
            // active.
            if (active.value?.id == chatId) active.value = chatStore.get(chatId)
            // The baseline moves forward even when nothing was added, so the next sync compares
            // against this pass.
            val after = c.attachedIds.toSet().also { lastSentAttachments[chatId] = it }
            after - before
        }
        // Names are resolved outside the lock. Ids that no longer resolve are left out of the
        // notice.
        val newNames = added.mapNotNull { resolveMeasurement(it)?.name }
        if (newNames.isEmpty()) return null
        // Example: format "Attached %s" with names A and B gives Attached "A", "B".
        return noticeFormat.format(newNames.joinToString(", ") { "\"$it\"" })
    }

    /**
     * Send a user message.
     * @param attachNoticeFormat template with one `%s` (comma-joined names) prepended to the
     *   message when measurements join the chat.
     */
    fun send(text: String, attachNoticeFormat: String) {
        val a = active.value ?: return
        if (sending.value || text.isBlank()) return
        // Set before launching, so a second tap returns at the guard above instead of starting
        // another turn.
        sending.value = true
        error.value = null
        // Started only once assigned, so the exchange's own sendJob can't be overwritten by this one.
        sendJob = viewModelScope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            // Sync the attachments first; the notice about newly attached ones goes in
            // front of the user message.
            val attachNote = runCatching {
                // runCatching also catches CancellationException, so a stop during the sync is
                // swallowed here; the isActive check below is what notices it and ends the turn.
                syncAttachments(a.id, attachNoticeFormat)
            }.getOrNull()  // an attach-note failure is non-fatal
            // Cancelled while syncing (user hit stop during the wait) — don't append a message
            // nobody will answer.
            if (!isActive) { sending.value = false; return@launch }
            // Re-read after the sync so the exchange starts from the record with the newly
            // attached ids.
            val c = runCatching { chatStore.get(a.id) }.getOrNull()
            // Bail, clearing the sending state, if the chat vanished from the store.
            if (c == null) { sending.value = false; return@launch }
            // Example: note "Attached \"A\"" and text "hi" give a two-line message, note first.
            val userContent = if (attachNote != null) "$attachNote\n$text" else text
            // launchExchange replaces sendJob with the exchange's own coroutine, so stopGenerating
            // from here on cancels the reply rather than this finished job. The exchange runs in
            // viewModelScope, not as a child of this job.
            launchExchange(c, persistMutation = true) {
                it.add(StoredMessage(role = "user", content = userContent))
            }
        }
        // Until this call the lazy job hasn't run, so sendJob already holds it when the exchange
        // inside reassigns the field.
        sendJob?.start()
    }

    /** Cancel an in-flight generation (send / regenerate / edit-resend). */
    fun stopGenerating() {
        // A job that has already finished is unaffected, and a null sendJob makes this a no-op.
        sendJob?.cancel()
    }

    /** Re-generate the last reply. */
    fun regenerate() {
        val a = active.value ?: return
        if (sending.value || a.messages.isEmpty()) return
        // Only a trailing assistant reply is dropped; if the last message is the user's, the turn
        // runs on the messages as they stand.
        launchExchange(a, persistMutation = false) { msgs ->
            if (msgs.lastOrNull()?.role == "assistant") msgs.removeAt(msgs.size - 1)
        }
    }

    /** Edit a message's content and regenerate from it. */
    fun editAndResend(index: Int, newText: String) {
        val a = active.value ?: return
        // Index must point at an existing message, from 0 to size-1.
        if (sending.value || newText.isBlank() || index < 0 || index >= a.messages.size) return
        // Keeps messages 0 until index-1 and then appends the edit. Example: 5 messages and index
        // 2 keep two and end with the new user message, three in all.
        launchExchange(a, persistMutation = false) { msgs ->
            while (msgs.size > index) msgs.removeAt(msgs.size - 1)   // truncate from index
            msgs.add(StoredMessage(role = "user", content = newText))
        }
    }

    /**
     * toMutableList copies the messages, so changing the preview's list leaves p.messages
     * untouched.
     */
    internal fun preview(p: ChatProject, messages: List<StoredMessage>) = ChatProject(
        id = p.id, name = p.name, timestamp = p.timestamp, messages = messages.toMutableList(),
        projectId = p.projectId, attachedIds = p.attachedIds,
    )

    /**
     * If [id] is still the open chat, swap the persisted record in so it shows the final
     * transcript. Guarded to the active chat — switching chats mid-flight must not stomp
     * another chat's load. NonCancellable so a stop/teardown cancellation can't skip
     * publishing the persisted record.
     */
    internal suspend fun reloadActive(id: String) {
        withContext(NonCancellable + Dispatchers.IO) {
            // Published only while this chat is still the open one.
            if (active.value?.id == id) active.value = chatStore.get(id)
        }
    }

    /** Replaces the stored transcript of chat [id] with [messages]. */
    internal fun persistMessages(id: String, messages: List<StoredMessage>) {
        // A chat deleted meanwhile is left alone, and nothing is recreated.
        val c = chatStore.get(id) ?: return
        c.messages.clear()
        c.messages.addAll(messages)
        chatStore.save(c)
    }

    /** Applies [mutate] to the chat's messages and runs one assistant turn on them. */
    private fun launchExchange(
        project: ChatProject,
        persistMutation: Boolean,
        mutate: (MutableList<StoredMessage>) -> Unit,
    ) {
        // The guards in send, regenerate and editAndResend check sending, so setting it here
        // blocks a second overlapping turn.
        sending.value = true
        error.value = null
        // Overwrites sendJob, so stopGenerating only ever cancels the most recent turn.
        sendJob = viewModelScope.launch(
            block = AssistantViewModelLaunchExchangeClosure(project, mutate, persistMutation, this)
        )
    }

}
