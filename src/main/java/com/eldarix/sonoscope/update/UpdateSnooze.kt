package com.eldarix.sonoscope.update

/** Tracks per-version update snoozes, keyed by versionCode. All side effects are injected. */
class UpdateSnooze(
    private val read: (key: String) -> Long,
    private val write: (key: String, until: Long) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val snoozeMs: Long = 3L * 24 * 60 * 60 * 1000,
) {
    // One key per versionCode, so a snooze never hides a newer version.
    private fun key(versionCode: Int) = "update_snooze_until_$versionCode"

    fun isSnoozed(versionCode: Int): Boolean = read(key(versionCode)) > now()

    fun snooze(versionCode: Int) {
        // Default snoozeMs is 259,200,000 ms, three days from now.
        write(key(versionCode), now() + snoozeMs)
    }
}
