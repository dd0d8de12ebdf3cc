/*
 * Runs MainActivity through the Glasses harness, which drives gestures and speech and records what
 * its server received. Each test creates its own Glasses in g, and @After ends it. Tests wait with
 * until or sees, then check the screen, g.keep and the server's request log.
 */
package com.garritec.room

import android.content.Context
import android.os.Vibrator
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.garritec.kit.Json
import com.garritec.stubs.Glasses
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer

/** 런처로 연 앱: 소개·도구, 짝짓기, 말로 묻기, 실패와 다시 보내기. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    private lateinit var g: Glasses

    @After fun end() = g.end()

    /**
     * Ask requests the server has received, including failed ones and retries.
     */
    private fun asks() = g.server.requests.count { it.path == "/agent/ask" }

    @Test fun introGuideToolsAndBack() {
        g = Glasses(intro = true)
        val a = g.start()
        g.sees(Talk.INTRO[0].first)
        // One tap per intro page. After the last page, the intro flag is saved.
        repeat(Talk.INTRO.size) { g.tap() }
        assertTrue(g.keep.getBoolean("intro", false))
        g.sees("톡 하고 말하세요")
        // 도구의 둘째 "쓰는 법"이 앱의 안내(첫째는 LensActivity의 것)
        g.tool(GuideLabel(), 2)
        g.sees(Talk.GUIDE[0].first)
        g.next(); g.sees(Talk.GUIDE[1].first)
        // The first back closes the guide and leaves the app idle. The second back finishes the
        // activity.
        g.back()
        assertFalse(a.busy)
        g.back()
        assertTrue(a.isFinishing)
    }

    @Test fun pairsWithThePhoneAndStartsOverWhenTimeRunsOut() {
        g = Glasses(paired = false)
        // With zero minutes, each pairing code runs out at once, so the app requests a new one.
        g.server.minutes = 0
        val a = g.start()
        g.until("짝짓기 숫자") { a.face.scene.key == "pair-code" }
        assertEquals(Talk.PAIR_HOW, a.face.scene.body)
        // A depth-first search for a visible image with a drawable, which is how the QR code is
        // found.
        fun qr(v: View): Boolean = v is ImageView && v.visibility == View.VISIBLE && v.drawable != null ||
            v is ViewGroup && (0 until v.childCount).any { qr(v.getChildAt(it)) }
        assertTrue(qr(a.window.decorView))
        // 시간이 지나면 새 숫자를 받는다
        g.until("새 숫자") { g.server.requests.count { it.path == "/agent/pair/start" } == 2 }
        g.server.minutes = 10
        g.until("셋째 숫자") { g.server.requests.count { it.path == "/agent/pair/start" } == 3 }
        val key = g.server.confirmLast()
        g.until("열쇠") { g.keep.getString("key", "") == key }
        g.sees("톡 하고 말하세요")
        assertFalse(qr(a.window.decorView))
    }

    @Test fun asksByVoiceReadsAloudAndListensAgain() {
        val a = (Glasses().also { g = it }).start()
        g.say("오늘 할 일 알려 줘")
        // The reply echoes the question with its character count, spaces included:
        // 2+1+1+1+1+1+2+1+1 = 11.
        g.sees("물음(11자): 오늘 할 일 알려 줘")
        val req = g.server.last("/agent/ask")!!
        assertEquals("Bearer " + g.keep.getString("key", ""), req.auth)
        assertEquals("오늘 할 일 알려 줘", Json.str(Json.list(Json.obj(req.body), "message").first(), "text"))
        g.until("읽기") { g.spoken == listOf("물음(11자): 오늘 할 일 알려 줘") }
        g.until("이어 듣기") { a.following }
    }

    @Test fun longAnswerTurnsPagesBySwipe() {
        val a = (Glasses().also { g = it }).start()
        g.say((1..400).joinToString(" ") { "낱말$it" })
        g.until("쪽") { a.pending == null && a.face.scene.of > 1 }
        val first = a.face.scene.body
        g.next()
        // Pages count from zero, so one next lands on page 1.
        assertEquals(1, a.face.scene.at)
        assertNotEquals(first, a.face.scene.body)
        g.prev()
        assertEquals(first, a.face.scene.body)
    }

    @Test fun busyServerIsRetriedRefusalIsNoted() {
        val a = (Glasses().also { g = it }).start()
        g.server.latest = "99.0"
        g.server.failNext("/agent/ask", 503)
        g.say("날씨 어때")
        // After a 503, the app shows the reason, sets a retry time and sends again, so two asks
        // arrive.
        g.until("다시 보낼 때") { (a.face.scene.link?.retryAt ?: 0) > 0 }
        assertTrue(g.screen().contains(Talk.failSay(503)))
        g.sees("물음(5자): 날씨 어때")
        assertEquals(2, asks())
        // 되돌릴 수 없는 거절은 다시 보내지 않고 홈에 까닭을 보이며 기록을 남긴다
        g.tap()
        g.server.failNext("/agent/ask", 400)
        g.say("또")
        g.sees(Talk.failSay(400))
        // A 400 is not retried, so exactly one more ask arrives.
        assertEquals(3, asks())
        g.until("기록") { g.server.notes.any { Json.str(it, "text") == "묻기 실패 (400)" } }
        // Home also shows the newer version the server reported.
        g.sees("새 버전 99.0")
    }

    @Test fun refusedKeyIsForgottenAndPairingStarts() {
        g = Glasses()
        // This key is refused, so the app deletes it and opens pairing.
        g.keep.edit().putString("key", "rk_old").commit()
        val a = g.start()
        g.say("안녕")
        g.until("짝짓기") { a.face.scene.head == "짝짓기" }
        assertNull(g.keep.getString("key", null))
    }

    @Test fun silenceOrAFailedRecognizerGoesHomeWithTheReason() {
        val a = (Glasses().also { g = it }).start()
        val buzz = shadowOf(g.app.getSystemService(Vibrator::class.java))
        g.say("")
        g.sees("들린 말이 없습니다")
        assertEquals(MainActivity.Stage.HOME, a.stage)
        // The silent result is signalled by an 80 ms vibration.
        assertEquals(80L, buzz.milliseconds)
        g.tap()
        g.until("듣기") { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { !shadowOf(it).isDestroyed } == true }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        g.idle()
        g.sees("네트워크 오류 · 톡: 다시")
        assertEquals(0, asks())
    }

    @Test fun backInFrontListensAgain() {
        val a = (Glasses().also { g = it }).start()
        g.say("")
        assertEquals(MainActivity.Stage.HOME, a.stage)
        // A full leave-and-return cycle while on HOME starts listening again.
        g.run!!.pause().stop().restart().start().resume()
        g.until("듣기") { a.stage == MainActivity.Stage.HEAR }
    }
}
