package com.eldarix.sonoscope.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Ref-counted facade over [KeepAliveService]. Callers call [start] when a job begins
 * and [stop] when it ends. The service stays foregrounded, and its WakeLock held,
 * while any caller is active.
 */
object KeepAlive {
    private var count = 0

    /**
     * Only the first start turns the count from 0 to 1 and launches the service; later callers
     * only increment the count.
     */
    fun start(context: Context) {
        synchronized(this) {
            count++
            if (count == 1) {
                val app = context.applicationContext
                runCatching { ContextCompat.startForegroundService(app, Intent(app, KeepAliveService::class.java)) }
                    .onFailure { count = 0 } // roll back so a failed start doesn't leak the counter
            }
        }
    }

    /**
     * A stop with no matching start is ignored, so the count never goes negative.
     */
    fun stop(context: Context) {
        synchronized(this) {
            if (count == 0) return
            count--
            if (count == 0) {
                val app = context.applicationContext
                // Stop failures are swallowed, and the count is already zero either way.
                runCatching { app.stopService(Intent(app, KeepAliveService::class.java)) }
            }
        }
    }
}
