/*
 * Covers ambient-sound questions, live captions from the phone, the request box and waiting in the
 * background. Tests set the sound level, caption lines or box items on the harness and its server,
 * start the app, and follow the result to the server's done map or the next stage.
 */
package com.garritec.room

import com.garritec.kit.Json
import com.garritec.stubs.Glasses
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 주변 소리 묻기, 휴대폰 소리 자막, 부탁 상자, 배경에서 기다리기. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FedCamera::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EarBoxTest {
    private val g = Glasses()

    @After fun end() = g.end()

    @Test fun earAskJoinsTheSoundThePhoneCaptionsAndTheQuestion() {
        g.sound(3000)
        g.server.addLive("Yesterday", "어제는")
        val a = g.start()
        g.tool(EarLabel())
        // Once earN passes 20000, sound is being captured. The big number shown lies within
        // 1..EAR_SECS.
        g.until("소리") { a.earN > 20000 }
        assertTrue(a.face.scene.big.toInt() in 1..Talk.EAR_SECS)
        g.tap()
        // 끝난 듣기의 늦은 소리 조각은 버린다
        Thread.sleep(50)
        val n = a.earN
        Thread.sleep(100)
        assertEquals(n, a.earN)
        g.until("받아 적기") { a.earCtx != null }
        g.say("무슨 노래야")
        g.sees("무슨 노래야")
        val text = Json.str(Json.list(Json.obj(g.server.last("/agent/ask")!!.body), "message")[0], "text")
        // The question joins the sound level, the phone caption and, at the end, the spoken
        // question.
        assertTrue(text, text.contains("세기 3000") && text.contains("어제는") && text.endsWith("무슨 노래야"))
    }

    @Test fun liveCaptionsFollowThePhone() {
        g.server.addLive("Good morning", "좋은 아침")
        val a = g.start()
        g.tool("휴대폰 소리 자막")
        g.sees("좋은 아침")
        g.server.addLive("See you", "또 봐요")
        g.sees("또 봐요")
        g.server.liveOn = false
        g.sees("휴대폰에서 소리 자막이 꺼져 있습니다")
        g.back()
        assertEquals(MainActivity.Stage.HOME, a.stage)
    }

    @Test fun noteAndPhotoRequestsAreDoneFromTheBox() {
        val note = g.server.addBox("note", text = "우유 사 와", from = "엄마")
        val a = g.start()
        // The note waits in boxQ until prev opens it. A tap then marks it done.
        g.until("알림") { a.boxQ.size == 1 }
        g.prev()
        g.sees("우유 사 와")
        g.tap()
        g.until("읽음") { note in g.server.done }
        // autoOpen이면 새 부탁이 저절로 열린다
        g.keep.edit().putBoolean("autoOpen", true).commit()
        // The new activity starts with autoOpen set, so the photo request opens by itself.
        g.run!!.pause().stop().destroy()
        FedCamera.wall(64, 48)
        val photo = g.server.addBox("photo", why = "냉장고 안")
        val b = g.start()
        g.until("사진 부탁") { b.stage == MainActivity.Stage.BOX }
        g.sees("냉장고 안")
        g.tap()
        g.until("보냄") { photo in g.server.done }
        // The photo is sent as a JPEG data URL.
        assertTrue(Json.str(g.server.done[photo], "image").startsWith("data:image/jpeg;base64,"))
        g.until("상자 비움") { b.stage == MainActivity.Stage.HOME }
    }

    @Test fun videoRequestRecordsAndSends() {
        g.sound(2000)
        g.keep.edit().putBoolean("autoOpen", true).commit()
        FedCamera.wall(64, 48)
        val video = g.server.addBox("video", why = "부엌 한 바퀴", seconds = 3)
        val a = g.start()
        g.sees("3초")
        g.tap()
        // A tap starts recording. The 3 s request is expected to send 3 frames along with the
        // transcribed sound.
        assertEquals(MainActivity.Stage.REC, a.stage)
        g.until("보냄") { video in g.server.done }
        val sent = g.server.done[video]!!
        assertEquals(3, (sent["frames"] as List<*>).size)
        assertTrue(Json.str(sent, "said").contains("세기 2000"))
    }

    @Test fun closedAppWaitsForTheBoxInTheBackground() {
        g.keep.edit().putBoolean("waitBg", true).commit()
        g.start()
        g.run!!.pause().stop()
        val app = shadowOf(g.app)
        // Stopping with waitBg on starts the Wait service, and returning stops it.
        assertEquals(Wait::class.java.name, app.nextStartedService.component!!.className)
        g.run!!.restart().start().resume()
        assertEquals(Wait::class.java.name, app.nextStoppedService.component!!.className)
    }
}
