/*
 * Checks that Voice, with the cloud setting on and a lambda that yields null, falls back to
 * on-device TextToSpeech and reports where as the server label. It also checks that the done
 * callback gets true when utterance say1 finishes, but is not called for say2 after hush.
 */
package com.garritec.room

import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    @Test fun cloudFailureFallsBackToTts() {
        val app = RuntimeEnvironment.getApplication()
        // Turning on the cloud setting makes Voice try the server path before falling back.
        app.getSharedPreferences("room", 0).edit().putBoolean("cloud", true).commit()
        val voice = Voice(app) { null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val ui = shadowOf(Looper.getMainLooper())
        var done: Boolean? = null
        voice.say("안녕") { done = it }
        // The shadow does not initialise on its own, so success is reported by hand.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The fallback text may be spoken only after work posted to the main looper, so the loop
        // idles and waits up to 50 rounds of 20 ms.
        for (i in 0 until 50) { ui.idle(); if (tts.lastSpokenText != null) break; Thread.sleep(20) }
        assertEquals("서버", voice.where)
        assertEquals("안녕", tts.lastSpokenText)
        // 끝까지 읽으면 true — 말 id는 say마다 새로 (첫 say는 say1)
        tts.utteranceProgressListener.onDone("say1"); ui.idle()
        assertEquals(true, done)
        // 끊긴 말은 알리지 않는다
        done = null
        voice.say("둘") { done = it }; voice.hush()
        // Finishing say2 after hush leaves done at null.
        tts.utteranceProgressListener.onDone("say2"); ui.idle()
        assertEquals(null, done)
    }
}
