/*
 * Runs as a foreground service for as long as it stays started. KeepAlive starts it when its count
 * goes from zero to one and stops it when the count drops back to zero. Each onStartCommand first
 * makes sure the notification channel exists, then builds the ongoing low-priority notification,
 * enters the foreground and, on the first start only, takes a timed partial wake lock. onDestroy
 * undoes both: it releases the lock and removes the notification.
 */
package com.eldarix.sonoscope.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

/**
 * Minimal foreground service that keeps the process alive and holds a partial
 * WakeLock while [KeepAlive] has active callers.
 */
class KeepAliveService : Service() {
    /**
     * Set on the first start and cleared in onDestroy, so later start commands reuse this one lock
     * instead of acquiring again.
     */
    private var wake: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel has to exist before the notification can be posted, so this runs first on
        // every start command.
        ensureChannel(this)
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("SonoScope")
            .setContentText("正在后台处理 · keeping connection")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Errors from startForeground are swallowed, and the wake lock below is still taken either
        // way.
        runCatching {
            // On API 34 and later the call passes the data-sync service type; older releases use
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIF_ID, notification)
            }
        }
        if (wake == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // PARTIAL_WAKE_LOCK: CPU stays alive with the screen off; capped so a missed stop()
            // can't pin a wakelock forever.
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sonoscope:ai").apply {
                // Not reference counted, so the single release in onDestroy frees it however many
                // times the service was started.
                setReferenceCounted(false)
                acquire(WAKE_CAP_MS)
            }
        }
        // Not recreated if the OS kills it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Released only while still held, because the timed acquire may already have lapsed after
        // WAKE_CAP_MS.
        wake?.let { if (it.isHeld) runCatching { it.release() } }
        wake = null
        // Also removes the ongoing notification, not just the foreground state.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        super.onDestroy()
    }

    companion object {
        const val NOTIF_ID = 2001
        const val CHANNEL = "ai_keepalive"
        private const val WAKE_CAP_MS = 10 * 60 * 1000L  // 10 min hard cap on the wake lock

        /**
         * Does nothing when a channel with this id already exists, so calling it on every start is
         * harmless.
         */
        fun ensureChannel(c: Context) {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL) == null) {
                val ch = NotificationChannel(CHANNEL, "AI processing", NotificationManager.IMPORTANCE_LOW).apply {
                    setShowBadge(false)
                }
                nm.createNotificationChannel(ch)
            }
        }
    }
}
