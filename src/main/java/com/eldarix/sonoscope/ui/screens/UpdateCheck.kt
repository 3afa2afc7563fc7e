package com.eldarix.sonoscope.ui.screens

import com.eldarix.sonoscope.update.UpdateManager

/**
 * A manual update check: an update found is shown at once through the update dialog; otherwise [onResult]
 * gets "ok" (already current) or "fail" (the check failed).
 */
suspend fun runUpdateCheck(manager: UpdateManager, onResult: (String?) -> Unit) {
    val found = manager.checkAndPrompt()
    onResult(if (found != null) null else if (manager.lastCheckFailed) "fail" else "ok")
}
