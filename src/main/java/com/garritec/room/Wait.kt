/*
 * A foreground service polls an inbox endpoint on a daemon thread and posts a notification when
 * Talk.waitNotice returns something. onStartCommand goes foreground and starts the loop once, and
 * onDestroy interrupts it. Each poll reads the key and base from the "room" preferences, fetches
 * with a bearer token, then replaces waitSeen with the ids currently in the box. Callers use the
 * companion start and stop.
 */
package com.garritec.room

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 앱이 닫혀 있는 동안 부탁 상자를 30초마다 살피고, 새 부탁이 오면 알림을 띄운다.
 * 알림을 누르면 앱이 열린다. 이미 알린 상자 id는 "waitSeen"에 둔다.
 */
class Wait : Service() {

    /**
     * Guards against a second thread when onStartCommand is delivered again.
     */
    private var loop: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Both channels exist before startForeground uses CH_WAIT; creating an existing channel
        // again does not duplicate it.
        val nm = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        nm.createNotificationChannel(NotificationChannel(CH_WAIT, "부탁 기다리기", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CH_BOX, "새 부탁", NotificationManager.IMPORTANCE_DEFAULT))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start command, since a service started with startForegroundService must
        // go foreground shortly after starting.
        startForeground(ID_WAIT, note(CH_WAIT, Edition.NAME, "휴대폰의 부탁을 기다리는 중").setOngoing(true).build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        if (loop == null) loop = Thread({
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // Poll comes before sleep, so the first check runs at once; an interrupt
                    // during sleep throws and ends the loop.
                    poll()
                    Thread.sleep(EVERY_MS)
                }
            } catch (e: InterruptedException) { }
        }, "room-wait").also { it.isDaemon = true; it.start() }
        // START_STICKY asks the system to recreate the service after killing it; the intent may
        // then be null, which this method ignores.
        return START_STICKY
    }

    override fun onDestroy() {
        // The interrupt wakes the sleeping thread; clearing loop lets a later start create a new
        // one.
        loop?.interrupt(); loop = null
        super.onDestroy()
    }

    /** 상자를 한 번 살핀다. 새 것이 있으면 알린다. */
    private fun poll() {
        val keep = getSharedPreferences("room", Context.MODE_PRIVATE)
        val key = keep.getString("key", "") ?: ""
        // Without a key the poll returns before any network call.
        if (key.isEmpty()) return
        // Precedence: stored base, then Edition.BASE, then Talk.DEFAULT_BASE.
        val base = keep.getString("base", null) ?: Edition.BASE ?: Talk.DEFAULT_BASE
        // When Talk.inbox returns null the poll ends without touching waitSeen.
        val items = Talk.inbox(get("$base/agent/inbox", key)) ?: return
        val seen = keep.getStringSet("waitSeen", null) ?: emptySet()
        // Computed against the old set before it is overwritten; e.g. seen {a, b} and box {b, c}
        // stores {b, c}, so a is forgotten.
        val notice = Talk.waitNotice(items, seen)
        // 상자에 남은 것만 기억한다 — 이번에 알린 것까지 모두 본 것으로
        keep.edit().putStringSet("waitSeen", items.map { it.id }.toSet()).apply()
        // The same ID_BOX each time, so a new notice replaces the previous one.
        if (notice != null)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(ID_BOX,
                note(CH_BOX, notice.first, notice.second).setAutoCancel(true).build())
    }

    private fun get(url: String, key: String): String? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 15_000
        c.setRequestProperty("Authorization", "Bearer $key")
        try {
            // Only a 200 response yields a body; other codes give null, and the connection is
            // closed in every case.
            if (c.responseCode == 200) c.inputStream.bufferedReader().use { it.readText() } else null
        } finally { c.disconnect() }
    } catch (e: IOException) { Log.w("room", "상자 살피기", e); null }

    private fun note(ch: String, title: String, text: String): Notification.Builder {
        // Without a launch intent, a bare intent limited to this package is used.
        val open = packageManager.getLaunchIntentForPackage(packageName) ?: Intent().setPackage(packageName)
        return Notification.Builder(this, ch)
            .setSmallIcon(com.garritec.ieum.R.drawable.ic_launcher_fg)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    companion object {
        private const val CH_WAIT = "wait"
        private const val CH_BOX = "box"
        private const val ID_WAIT = 1
        private const val ID_BOX = 2
        private const val EVERY_MS = 30_000L

        fun start(ctx: Context) {
            try { ctx.startForegroundService(Intent(ctx, Wait::class.java)) }
            catch (e: IllegalStateException) {
                // 배경에서 시작이 막히면(안드로이드 12+) 기다리지 않고 넘어간다
                Log.w("room", "기다리기 시작", e)
            }
        }

        fun stop(ctx: Context) {
            // onDestroy then interrupts the polling thread.
            ctx.stopService(Intent(ctx, Wait::class.java))
        }
    }
}
