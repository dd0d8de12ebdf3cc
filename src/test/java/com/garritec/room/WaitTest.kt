package com.garritec.room

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.garritec.stubs.RoomServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WaitTest {
    /**
     * Each test instance starts its own server, stopped again in end.
     */
    private val server = RoomServer().apply { start() }

    @After fun end() = server.stop()

    @Test fun postsTheFirstUnseenBox() {
        val app = RuntimeEnvironment.getApplication()
        val b1 = server.addBox("note", text = "우유 사 와", from = "엄마")
        val b2 = server.addBox("note", text = "빵도", from = "엄마")
        val keep = app.getSharedPreferences("room", Context.MODE_PRIVATE)
        keep.edit().putString("key", server.issue()).putString("base", server.base)
            .putStringSet("waitSeen", setOf(b1)).commit()
        val wait = Robolectric.buildService(Wait::class.java).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        var n: Notification? = null
        // The box arrives from the server off the main thread, so this polls up to 50 times at 100
        // ms.
        for (i in 0 until 50) { n = nm.allNotifications.firstOrNull { it.channelId == "box" }; if (n != null) break; Thread.sleep(100) }
        assertNotNull("앞에 도는 알림", shadowOf(wait.get()).lastForegroundNotification)
        // The service is destroyed before the remaining checks, which only read the captured
        // notification and settings.
        wait.destroy()
        assertNotNull("상자 알림", n)
        // b1은 이미 알렸으니 b2를 알린다
        assertTrue(n!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("빵도"))
        assertEquals(setOf(b1, b2), keep.getStringSet("waitSeen", null))
        // 누르면 앱(런처 화면)이 열린다
        assertEquals(app.packageName, shadowOf(n.contentIntent).savedIntent.component?.packageName)
    }
}
