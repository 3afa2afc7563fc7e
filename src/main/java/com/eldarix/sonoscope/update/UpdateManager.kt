package com.eldarix.sonoscope.update

import com.eldarix.sonoscope.ai.httpScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.security.MessageDigest

/**
 * In-app self-update. Polls the server's manifest (`GET /api/app/version`), streams the APK from
 * `/api/app/download` into [dir] (resuming partial downloads with Range requests), verifies its
 * SHA-256 and exposes the result through [state]; installation is left to the UI.
 */
class UpdateManager(
    private val baseUrl: () -> String,
    private val dir: File,
    val currentVersionCode: Int,
    /** Called with true when a download starts and with false when it ends. */
    private val hold: (Boolean) -> Unit = {},
    private val retryDelayMs: (Int) -> Long = { k -> (1L shl k).coerceAtMost(30L) * 1000L },
    private val maxAttempts: Int = 12,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 60_000,
) {
    private val _state = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val state: StateFlow<DownloadState> = _state.asStateFlow()
    @Volatile var lastCheckFailed: Boolean = false
        private set
    @Volatile private var job: Job? = null
    @Volatile private var lastInfo: UpdateInfo? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ---- manifest check ----

    /**
     * One poll of the manifest. Returns the offered update, or `null` if already current or the check
     * failed; failures are swallowed and recorded in [lastCheckFailed] instead of being raised. While a
     * download is running or an APK is verifying/ready, returns the last known update without polling.
     * State moves `Idle` -> `Checking` -> `Available(info)` (or `Idle`).
     */
    suspend fun check(): UpdateInfo? {
        if (isDownloading()) return lastInfo
        when (_state.value) {
            is DownloadState.Ready, is DownloadState.Verifying -> return lastInfo
            else -> {}
        }
        _state.value = DownloadState.Checking
        val result = runCatching { fetchManifest() }
        lastCheckFailed = result.isFailure
        val available = result.getOrNull()
        lastInfo = available
        _state.value = if (available != null) DownloadState.Available(available) else DownloadState.Idle
        return available
    }

    /** Bumps [promptRequests] so observers show the update prompt. */
    fun requestPrompt() { _promptRequests.value++ }

    private val _promptRequests = MutableStateFlow(0)
    val promptRequests: StateFlow<Int> = _promptRequests.asStateFlow()

    /** [check], then [requestPrompt] if an update was found; returns it. */
    suspend fun checkAndPrompt(): UpdateInfo? = check()?.also { requestPrompt() }

    private suspend fun fetchManifest(): UpdateInfo? = withContext(Dispatchers.IO) {
        val url = baseUrl().trimEnd('/') +
            "/api/app/version?platform=android&version_code=$currentVersionCode"
        httpScope(url) { conn ->
            conn.requestMethod = "GET"
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.setRequestProperty("Accept", "application/json")
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            parseManifest(json)
        }
    }

    /** True while a download coroutine is active. */
    fun isDownloading(): Boolean = job?.isActive == true

    fun partFile(info: UpdateInfo) = File(dir, "SonoScope-${info.versionName}.apk.part")
    private fun sidecarFile(info: UpdateInfo) = File(dir, "SonoScope-${info.versionName}.apk.part.sha256")
    fun apkFile(info: UpdateInfo) = File(dir, "SonoScope-${info.versionName}.apk")

    /** True if a non-empty `.part` exists whose sidecar matches the update's SHA-256 and which is still
     * shorter than the full size, so it can be resumed. Does not start a download or touch [state]. */
    fun hasResumablePart(info: UpdateInfo): Boolean {
        val part = partFile(info)
        if (!part.isFile || part.length() == 0L) return false
        val sidecar = sidecarFile(info)
        val stored = runCatching { sidecar.readText().trim() }.getOrNull() ?: return false
        return stored.equals(info.sha256, ignoreCase = true) && part.length() < info.size
    }

    /** The downloaded APK if it exists with the expected size, otherwise `null`. */
    fun readyFile(info: UpdateInfo): File? = apkFile(info).takeIf { it.isFile && it.length() == info.size }

    /** Starts a background download unless one is already running. */
    fun download(info: UpdateInfo) {
        if (isDownloading()) return
        lastInfo = info
        val j = scope.launch { runDownload(info) }
        job = j
        j.invokeOnCompletion { if (job === j) job = null }
    }

    /** Cancels the running download (leaving `.part` on disk for a later resume) and reverts [state]
     * to the last offered update. Does nothing if no download was started. */
    fun cancel() {
        val j = job ?: return
        j.cancel()
        _state.value = lastInfo?.let { DownloadState.Available(it) } ?: DownloadState.Idle
    }

    suspend fun runDownload(info: UpdateInfo) {
        hold(true)
        try {
            if (readyFile(info) != null) { _state.value = DownloadState.Ready(info, apkFile(info)); return }
            dir.mkdirs()

            var attempt = 0
            while (true) {
                try {
                    downloadOnce(info)
                    break
                } catch (e: IOException) {
                    attempt++
                    if (attempt >= maxAttempts) {
                        _state.value = DownloadState.Failed(info, DownloadState.Reason.Network, e.message ?: e.toString())
                        return
                    }
                    delay(retryDelayMs(attempt))
                }
            }

            _state.value = DownloadState.Verifying(info)
            val part = partFile(info)
            val ok = withContext(Dispatchers.IO) { verify(part, info) }
            if (!ok) {
                part.delete(); sidecarFile(info).delete()
                _state.value = DownloadState.Failed(info, DownloadState.Reason.Verify, "sha256/size mismatch")
                return
            }

            val apk = apkFile(info)
            apk.delete()
            if (!part.renameTo(apk)) {
                _state.value = DownloadState.Failed(info, DownloadState.Reason.Verify, "rename failed")
                return
            }
            sidecarFile(info).delete()
            _state.value = DownloadState.Ready(info, apk)
        } catch (e: VerifyException) {
            partFile(info).delete()
            sidecarFile(info).delete()
            _state.value = DownloadState.Failed(info, DownloadState.Reason.Verify, e.message ?: "")
        } finally {
            hold(false)
        }
    }

    private class VerifyException(msg: String) : Exception(msg)

    /** Issues one GET (fresh or Range resume) and streams the body into the `.part` file, writing
     * progress into [state] and the resume sidecar as a side effect. Throws [IOException] on any
     * network failure (retried by [runDownload]); throws [VerifyException] when the server's ETag
     * differs from the manifest's hash, which must not be retried. */
    private suspend fun downloadOnce(info: UpdateInfo) {
        val part = partFile(info)
        val sidecar = sidecarFile(info)
        // The sidecar records which build the .part belongs to; a different build starts over.
        val storedSha256 = runCatching { sidecar.readText().trim() }.getOrNull()
        if (storedSha256 == null || !storedSha256.equals(info.sha256, ignoreCase = true)) {
            part.delete()
            sidecar.writeText(info.sha256)
        }

        var startOffset = if (part.isFile) part.length() else 0L
        if (startOffset >= info.size && info.size > 0) {
            if (startOffset > info.size) { part.delete(); startOffset = 0L } else return
        }

        _state.value = DownloadState.Downloading(info, startOffset, info.size)
        val url = baseUrl().trimEnd('/') + "/api/app/download?platform=android"

        httpScope(url) { conn ->
            conn.requestMethod = "GET"
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.setRequestProperty("Accept-Encoding", "identity")
            if (startOffset > 0) conn.setRequestProperty("Range", "bytes=$startOffset-")

            val code = conn.responseCode
            val responseEtag = conn.getHeaderField("ETag")?.trim('"')
            if (responseEtag != null && responseEtag.length == 64 && info.sha256.isNotEmpty() &&
                !responseEtag.equals(info.sha256, ignoreCase = true)
            ) {
                throw VerifyException("server build differs from manifest")
            }

            val resumeAppend: Boolean
            var totalSize: Long
            when (code) {
                HttpURLConnection.HTTP_OK -> {
                    resumeAppend = false
                    startOffset = 0L
                    part.delete()
                    totalSize = conn.contentLengthLong
                }
                HttpURLConnection.HTTP_PARTIAL -> {
                    resumeAppend = true
                    val (begin, _, total) = parseContentRange(conn.getHeaderField("Content-Range"))
                        ?: throw IOException("bad Content-Range")
                    if (begin != startOffset) {
                        part.delete()
                        startOffset = 0L
                        throw IOException("Content-Range start $begin != ${startOffset}")
                    }
                    totalSize = total
                }
                else -> throw IOException("HTTP $code")
            }
            if (totalSize <= 0) totalSize = info.size

            var downloaded = startOffset
            conn.inputStream.use { input ->
                FileOutputStream(part, resumeAppend).use { out ->
                    val buf = ByteArray(65536)
                    var lastReported = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        downloaded += n
                        // Throttle progress updates to every 256 KiB.
                        if (downloaded - lastReported >= 262144L) {
                            _state.value = DownloadState.Downloading(info, downloaded, totalSize)
                            lastReported = downloaded
                        }
                    }
                }
            }
            _state.value = DownloadState.Downloading(info, downloaded, totalSize)

            if (totalSize > 0 && downloaded < totalSize) {
                throw IOException("connection closed at $downloaded/$totalSize")
            }
        }
    }

    // ---- helpers ----

    companion object {
        fun parseManifest(json: JSONObject): UpdateInfo? {
            if (!json.optBoolean("update_available", false)) return null
            val latest = json.optJSONObject("latest") ?: return null
            return UpdateInfo(
                versionCode = latest.optInt("version_code"),
                versionName = latest.optString("version_name"),
                notes = latest.optString("notes"),
                size = latest.optLong("size"),
                sha256 = latest.optString("sha256").trim().lowercase(),
                minSupported = latest.optInt("min_supported"),
            )
        }

        fun parseContentRange(header: String?): Triple<Long, Long, Long>? {
            if (header == null) return null
            val m = Regex("""bytes (\d+)-(\d+)/(\d+|\*)""").find(header) ?: return null
            val (start, end, total) = m.destructured
            return Triple(start.toLong(), end.toLong(), if (total == "*") -1L else total.toLong())
        }

        fun sha256Hex(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }

    internal fun verify(file: File, info: UpdateInfo): Boolean {
        if (info.sha256.isBlank()) return false
        if (!file.isFile || file.length() != info.size) return false
        return sha256Hex(file).equals(info.sha256, ignoreCase = true)
    }
}
