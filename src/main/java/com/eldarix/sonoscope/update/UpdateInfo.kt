package com.eldarix.sonoscope.update

/** One update offered by the server's manifest (`latest`). */
class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    /** APK size in bytes. */
    val size: Long,
    /** Lower-case hex SHA-256 of the APK. */
    val sha256: String,
    /** Oldest version code still allowed to run; older installs must update. */
    val minSupported: Int,
) {
    /** True when [currentVersionCode] is below [minSupported], so the update can't be skipped. */
    fun isForced(currentVersionCode: Int): Boolean = currentVersionCode < minSupported
}
