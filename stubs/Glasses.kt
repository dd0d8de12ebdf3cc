/*
 * A stand-in for the glasses and their wearer, for runs and tests under Robolectric: it starts the
 * room server stand-in and points the stored setting "base" at it, grants the permissions, gives
 * the phone a speech recognizer and a camera (FedCamera), and starts MainActivity from the
 * launcher intent. Then it taps, swipes and speaks as the wearer does and reads what the lens shows.
 */
package com.garritec.stubs

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.hardware.Camera
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garritec.room.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/** 안경과 쓰는 사람 흉내. paired면 열쇠를 미리 받아 두고, intro면 첫 소개부터 본다. */
class Glasses(paired: Boolean = true, intro: Boolean = false) {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = RoomServer().apply { start() }
    val keep = app.getSharedPreferences("room", Context.MODE_PRIVATE)!!
    var run: ActivityController<MainActivity>? = null
        private set
    val a: MainActivity get() = run!!.get()

    init {
        keep.edit().putString("base", server.base).putBoolean("intro", !intro)
            .apply { if (paired) putString("key", server.issue()) }.commit()
        app.getSharedPreferences("glim.guide", Context.MODE_PRIVATE).edit().putBoolean("seen", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.VIBRATE)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "stub.speech"; name = "Hear" } })
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
    }

    /** 런처에서 앱을 연다(닫혀 있었다면 다시). 안경 목소리는 곧 준비된다. */
    fun start(): MainActivity {
        run = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle(100)
        return a
    }

    /** 앱을 닫는다. */
    fun close() { run?.pause()?.stop()?.destroy(); run = null }

    fun end() { close(); server.stop(); ShadowAudioRecord.clearSource() }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** 손목 리모컨의 한 손짓: OK, NEXT, PREV, HOLD, BACK. */
    fun wrist(d: String) { app.sendBroadcast(Intent("${app.packageName}.WRIST").putExtra("do", d)); idle() }
    fun tap() = wrist("OK")
    fun next() = wrist("NEXT")
    fun prev() = wrist("PREV")
    fun hold() = wrist("HOLD")
    fun back() = wrist("BACK")

    /** 열린 고르기 창에서 label인 nth번째 줄로 옮겨 고른다. */
    fun pick(label: String, nth: Int = 1) {
        val at = Regex("▸ (! )?" + Regex.escape(label))
        var seen = 0
        repeat(40) { if (at.containsMatchIn(screen()) && ++seen == nth) { tap(); return }; next() }
        error("고를 것이 없습니다: $label\n" + screen())
    }

    /** 길게 눌러 도구를 열고 label을 고른다. */
    fun tool(label: String, nth: Int = 1) { hold(); pick(label, nth) }

    /** 듣고 있는 받아 적기에 말 한 마디를 들려준다. */
    fun say(text: String) {
        until("듣기") { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { !shadowOf(it).isDestroyed } == true }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        idle()
    }

    /** 마이크에 들리는 소리: level 세기의 네모파(40표본 주기). */
    fun sound(level: Short) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        var k = 0
        override fun readInShortArray(b: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            Thread.sleep(5)
            for (i in off until off + n) b[i] = if (k++ / 20 % 2 == 0) level else (-level).toShort()
            return n
        }
    })

    /** 안경 목소리로 읽은 말들(Robolectric의 TextToSpeech는 곧바로 다 읽는다). */
    val spoken: List<String> get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /** 렌즈에 보이는 것: 창이 열렸으면 그 글, 아니면 Face의 장면. */
    fun screen(): String = if (a.busy) texts(a.window.decorView).joinToString("\n") else a.face.scene.toString()

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** what이 될 때까지 시계를 돌리며 기다린다(서버 답은 다른 스레드에서 온다). */
    fun until(what: String, ms: Long = 15000, done: () -> Boolean) {
        val end = System.nanoTime() + ms * 1_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "기다림이 끝났습니다: $what\n" + (if (run != null) screen() else "") }
            idle(100); Thread.sleep(20)
        }
    }

    /** 렌즈에 text가 보일 때까지. */
    fun sees(text: String, ms: Long = 15000) = until(text, ms) { screen().contains(text) }
}
