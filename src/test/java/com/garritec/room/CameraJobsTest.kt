/*
 * Exercises MainActivity's camera work with FedCamera as the camera shadow. Each test sets the
 * picture size or feeds raw frames, then checks what the ask, hear and read requests carried.
 * JUnit makes a new instance per test, so each test gets a fresh harness, started in @Before.
 */
package com.garritec.room

import com.garritec.kit.Json
import com.garritec.stubs.Glasses
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 카메라 일: 사진 묻기, 서버의 사진 부탁, 8초 찍으며 묻기, 글자 읽기. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FedCamera::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraJobsTest {
    private val g = Glasses()
    private lateinit var a: MainActivity

    @Before fun start() { a = g.start() }

    @After fun end() = g.end()


    private fun lastAsk() = Json.obj(g.server.last("/agent/ask")!!.body)

    @Test fun swipeTakesAPhotoAndAsksWithIt() {
        FedCamera.wall(320, 240)
        g.next()
        // A swipe takes a photo, and the test waits until it is held in look.
        g.until("사진") { a.look != null }
        // An empty question sent with a photo goes out with a default question.
        g.say("")
        g.sees("사진 1장 (320x240)")
        assertTrue(Json.str(Json.list(lastAsk(), "message")[0], "text").startsWith("이게 뭐야?"))
    }

    @Test fun serverAsksForAPhotoAndGetsTheSameQuestionBack() {
        FedCamera.wall(3400, 2000)
        g.say("앞에 뭐가 있는지 사진 보고 말해 줘")
        // 보내는 사진은 긴 변이 PHOTO_SIDE 아래로 떨어지기 전까지 반씩 줄인다
        g.sees("사진 1장 (1700x1000)")
        val asks = g.server.requests.filter { it.path == "/agent/ask" }.map { Json.obj(it.body) }
        assertEquals(2, asks.size)
        // The follow-up ask reuses the first message_id with "p" added.
        assertEquals(Json.str(asks[0], "message_id") + "p", Json.str(asks[1], "message_id"))
    }

    @Test fun clipSendsFramesAndWhatWasSaid() {
        g.sound(3000)
        FedCamera.wall(640, 480)
        g.tool(ClipLabel())
        g.until("사진 셋") { a.clipFrames.size >= 3 }
        g.tap()
        g.until("답") { a.stage == MainActivity.Stage.ANSWER && a.pending == null && a.heard.startsWith("[") }
        val n = a.clipFrames.size
        g.sees("사진 ${n}장")
        val text = Json.str(Json.list(lastAsk(), "message")[0], "text")
        // The text gives the clip length in seconds, equal to the frame count, plus the harness
        // sound level.
        assertTrue(text, text.startsWith("[안경 카메라로 ${n}초") && text.contains("세기 3000"))
        assertEquals("audio/wav", g.server.last("/agent/hear")!!.type)
    }

    @Test fun readingWaitsForAStillViewThenShowsTheLines() {
        FedCamera.wall(800, 600)
        g.tool(ReadLabel())
        // NV21 size for 640x480: a 307200-byte luma plane plus half that much chroma, 460800 bytes
        // in all.
        val nv21 = ByteArray(640 * 480 * 3 / 2) { 90 }
        // 움직이는 동안은 읽지 않는다
        fun show(n: Int, f: (Int) -> ByteArray) = repeat(n) { FedCamera.frame(f(it)); g.idle(100); Thread.sleep(100) }
        show(8) { i -> ByteArray(nv21.size) { (i * 30).toByte() } }
        assertNull(g.server.last("/agent/read"))
        // 멈춘 장면은 한 번 읽는다
        show(8) { nv21 }
        g.sees("[ko] 크기 800x600")
        assertEquals(1, g.server.requests.count { it.path == "/agent/read" })
        show(20) { nv21 }
        assertEquals(1, g.server.requests.count { it.path == "/agent/read" })
    }

    @Test fun photoOfAnAbandonedTurnIsDropped() {
        FedCamera.wall(320, 240)
        g.next()
        // Going back before the photo is ready drops the turn, so no photo is kept and nothing is
        // asked.
        g.back()
        g.idle(2000)
        assertNull(a.look)
        assertNull(g.server.last("/agent/ask"))
    }
}
