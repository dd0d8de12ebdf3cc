/*
 * Covers the check screen, stored settings and the JASYNQ link. Each test gets a fresh Glasses
 * harness and a running JasServer. @After ends the harness, stops the server and drops the JasKey
 * so no key carries into the next test.
 */
package com.garritec.room

import com.garritec.kit.Json
import com.garritec.stubs.Glasses
import com.garritec.stubs.JasServer
import com.garritec.stubs.KeyStoreStandIn
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 점검, 설정, JASYNQ 잇기. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FedCamera::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CheckSettingsTest {
    private val g = Glasses()
    private val jas = JasServer().apply { start() }

    @After fun end() { g.end(); jas.stop(); JasKey.drop() }

    @Test fun checkGoesThroughServerVoiceMicAndCamera() {
        g.sound(3000)
        FedCamera.wall(64, 48)
        val a = g.start()
        g.tool(CheckLabel())
        // The check has finished once the footer offers a tap to close.
        g.until("점검") { a.face.scene.foot == "톡: 닫기" }
        val rows = a.face.scene.list.map { it.text }
        assertEquals(ChecksServerLabel(), rows[0])
        // The server row names the dev value the app sent in its check request.
        assertTrue(rows.toString(), rows.contains("✓ 서버 · 열쇠 (" + Json.str(Json.obj(g.server.last("/agent/check")!!.body), "dev") + ")"))
        assertTrue(rows.toString(), rows.contains(ChecksMicCamLabel()))
        assertTrue(rows.toString(), rows.any { it.contains("말소리") && it.contains("(안경)") })
        // Recognition heard the harness sound and reported its level.
        assertTrue(rows.toString(), rows.any { it.startsWith("✓ 받아 적음: \"소리") && it.contains("세기 3000") })
        assertTrue(rows.toString(), rows.any { it.startsWith("✓ 카메라 64×48") })
        g.tap()
        assertEquals(MainActivity.Stage.HOME, a.stage)
    }

    @Test fun settingsAreKeptAcrossARestart() {
        g.start()
        g.tool("설정")
        g.pick("답을 소리로 읽기")
        g.sees("▸ 답을 소리로 읽기  · 끔")
        g.pick("닫혀 있을 때 기다리기")
        g.pick("서버 목소리")
        g.back()
        // Closing and starting again shows the settings were stored.
        g.close()
        val a = g.start()
        assertFalse(a.aloud)
        assertTrue(a.waitBg)
        assertEquals("서버", a.voice.where)
        g.say("안녕")
        g.sees("물음(2자): 안녕")
        // Reading aloud is off, so nothing is spoken.
        assertEquals(emptyList<String>(), g.spoken)
        // 다시 짝짓기를 고르면 열쇠를 버리고 짝짓는다
        g.tool("설정")
        g.pick("다시 짝짓기")
        g.pick("예, 다시 짝짓습니다")
        g.until("짝짓기") { a.face.scene.head == "짝짓기" }
        assertNull(g.keep.getString("key", null))
    }

    @Test fun cloudVoiceReadsTheAnswerFromTheServer() {
        // With cloud set, the answer text is posted to /agent/say.
        g.keep.edit().putBoolean("cloud", true).commit()
        g.start()
        g.say("오늘 날씨")
        g.until("서버 목소리") { g.server.last("/agent/say") != null }
        assertEquals("물음(5자): 오늘 날씨", Json.str(Json.obj(g.server.last("/agent/say")!!.body), "text"))
    }

    private fun link(a: MainActivity) {
        jas.addCode("ABCDE-FGHJK")
        g.tool("설정")
        g.pick("JASYNQ")
        // The code is spoken in lower case with a space and is expected to match "ABCDE-FGHJK".
        // The row then shows the one approval item.
        g.say("abcde fghjk")
        g.until("이음") { g.keep.getString("jasToken", "")!!.isNotEmpty() }
        g.sees("JASYNQ · 승인 1")
    }

    @Test fun jasynqLinksShowsTheSummaryAndUnlinks() {
        KeyStoreStandIn.install(); JasKey.drop()
        g.keep.edit().putString("jasynq", jas.base).commit()
        jas.addItem("approval", "휴가", urgent = true)
        val a = g.start()
        link(a)
        g.tool("설정")
        g.sees("JASYNQ  · 연결됨")
        g.pick("JASYNQ")
        g.pick("예, 이 안경의 연결을 끊습니다")
        assertFalse(g.screen().contains("연결됨"))
        assertTrue(a.why.startsWith("끊었습니다"))
        assertEquals("", g.keep.getString("jasToken", ""))
    }

    @Test fun refusedJasynqSignatureDropsTheLink() {
        KeyStoreStandIn.install(); JasKey.drop()
        g.keep.edit().putString("jasynq", jas.base).commit()
        jas.addItem("approval", "휴가")
        val a = g.start()
        link(a)
        // 안경의 키가 바뀌면 다음 세션의 서명은 거절된다
        JasKey.drop(); JasKey.publicKey()
        g.run!!.pause().resume()
        g.sees("철회되었습니다")
        assertNull(g.keep.getString("jasDevice", null))
    }
}
