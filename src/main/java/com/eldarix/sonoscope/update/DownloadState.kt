package com.eldarix.sonoscope.update

import java.io.File

/** State of [UpdateManager]: check, download, verification and its result. */
sealed class DownloadState {
    data object Idle : DownloadState()
    data object Checking : DownloadState()
    class Available(val info: UpdateInfo) : DownloadState()
    /** [done] of [total] bytes downloaded. */
    class Downloading(val info: UpdateInfo, val done: Long, val total: Long) : DownloadState()
    class Verifying(val info: UpdateInfo) : DownloadState()
    class Ready(val info: UpdateInfo, val file: File) : DownloadState()
    class Failed(val info: UpdateInfo, val reason: Reason, val message: String) : DownloadState()

    enum class Reason { Verify, Network, Cancelled }
}
