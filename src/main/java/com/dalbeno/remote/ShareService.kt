/*
 * Runs as a foreground service while phone media is shared with the TV. onStartCommand posts the
 * ongoing notification, and only on the first start takes a Wi-Fi lock and launches a thread
 * running watch; later starts just repost the notification. watch polls the TV's state endpoint at
 * the host stored in the remote preferences. When it ends, it stops the PhoneMedia server (unless a
 * later start's watch now serves it) and the service. onDestroy clears running, which ends the loop
 * at its next check, and releases the lock.
 */
package com.dalbeno.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Foreground service that keeps the phone's media share running and holds a Wi-Fi lock while it
 * does. It polls the TV and stops the share once the TV no longer plays from the phone.
 */
class ShareService : Service() {

    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Written on the main thread in onStartCommand and onDestroy and read by the watch thread.
     */
    @Volatile
    private var running = false

    /**
     * Polls the TV every 20 s. Stops after two answers in a row without phone playback, or once
     * 30 polls have failed.
     */
    private fun watch(gen: Int) {
        var blind = 0
        var idle = 0
        while (running) {
            try {
                Thread.sleep(20_000)
            } catch (e: InterruptedException) {
                break
            }
            val host = getSharedPreferences("remote", MODE_PRIVATE).getString("host", "") ?: ""
            var served = true
            try {
                val conn = URL("http://$host/api/state").openConnection() as HttpURLConnection
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                // The reply is not parsed; any occurrence of the quoted prefix "ph_ counts as
                // phone playback.
                served = body.contains("\"ph_")
            } catch (e: Exception) {
                // An unreachable TV counts as still served.
                blind++
            }
            // Failed polls leave served true, so they reset idle and never count toward it. blind
            // counts failures in total, not in a row, and the 30th failure ends the loop at once.
            if (served && blind >= 30) break
            idle = if (served) 0 else idle + 1
            // For example, answers without phone playback at 20 s and 40 s give idle 1 then 2,
            // ending the share after about 40 s. One served answer between them resets idle to 0.
            if (idle < 2) continue
            break
        }
        // Every way out of the loop reaches these steps, including interruption, so the server is
        // stopped, unless a later start's watch now serves it, and the service ends itself.
        running = false
        if (gen == watches) PhoneMedia.stopServer()
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(NotificationChannel("share", "Phone songs on the TV", NotificationManager.IMPORTANCE_LOW))
        }
        val notif = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "share") else Notification.Builder(this)
        notif.setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("PAX Karaoke Remote")
            .setContentText("Playing songs from PKR_Media on the TV")
            .setOngoing(true)
        val built = notif.build()
        try {
            // From API 29 the data-sync type is passed. A failure to enter the foreground is
            // ignored and the watch still starts.
            if (Build.VERSION.SDK_INT >= 29) startForeground(1, built, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(1, built)
        } catch (e: Exception) {
        }
        if (!running) {
            running = true
            // Keep the Wi-Fi radio awake while the share is running.
            try {
                val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "pkr-share")
                // The lock is not reference counted, so the single release in onDestroy frees it
                // however often it was acquired.
                lock.setReferenceCounted(false)
                lock.acquire()
                wifiLock = lock
            } catch (e: Exception) {
            }
            val gen = ++watches
            thread {
                watch(gen)
            }
        }
        // If the process is killed, the system does not restart the share.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        try {
            wifiLock?.release()
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    companion object {
        /** Counts the watches started in this process; only the latest one stops the server. */
        @Volatile private var watches = 0

        fun start(c: Context) {
            val i = Intent(c, ShareService::class.java)
            try {
                // From API 26 the service is started through startForegroundService, which
                // onStartCommand answers with startForeground.
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i) else c.startService(i)
            } catch (e: Exception) {
            }
        }
    }
}
