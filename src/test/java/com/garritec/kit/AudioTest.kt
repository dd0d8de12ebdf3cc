/*
 * Robolectric tests for the kit's audio pieces: Mic handing over fed samples with their rate,
 * MicTune scoring and saving a way, Clip's WAV bytes and RMS, and Ears forwarding recognizer
 * events. feed replaces the shadow microphone source so each read fills the buffer with a value
 * chosen by chunk index, and done clears it after each test. Tests that depend on main-thread
 * delivery idle the main looper themselves.
 */
package com.garritec.kit

import android.os.Bundle
import android.speech.SpeechRecognizer
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val ctx = RuntimeEnvironment.getApplication()

    // 읽을 때마다 wave(i)를 채워 주는 가짜 마이크. i는 읽은 조각 번호.
    private fun feed(wave: (Int) -> Short) {
        // Captured per feed call, so each new feed restarts chunk numbering at 0.
        var k = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(b: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Each read takes about 2 ms, so chunks arrive spread over time.
                Thread.sleep(2)
                val v = wave(k++)
                for (i in off until off + n) b[i] = v
                return n
            }
        })
    }

    @After fun done() = ShadowAudioRecord.clearSource()

    @Test fun micHandsOverFedAudioWithRate() {
        feed { 1234 }
        // Waits for three chunks but keeps only the first buffer and rate.
        val got = CountDownLatch(3)
        var first: ShortArray? = null
        var rate = 0
        val mic = Mic()
        assertTrue(mic.start(on = { b, r -> if (first == null) { first = b; rate = r }; got.countDown() }))
        assertTrue(got.await(5, TimeUnit.SECONDS))
        mic.stop()
        assertEquals(16000, rate)
        // A chunk holds at least 2048 samples, all equal to the fed value.
        assertTrue(first!!.size >= 2048 && first!!.all { it == 1234.toShort() })
    }

    /**
     * Sleeps while the reader gathers chunks, then idles the main looper so a score delivered
     * there is seen; returns null if none came.
     */
    private fun trial(way: MicTune.Way = MicTune.WAYS[0]): MicTune.Score? {
        var s: MicTune.Score? = null
        MicTune.trial(ctx, way) { s = it }
        Thread.sleep(600)                    // 읽기 스레드가 조각을 모으는 동안
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        return s
    }

    @Test fun trialScoresAndSavesTheBestWay() {
        feed { 30 }                          // 바탕 소음뿐
        // A constant 30 has no peak above background, so points are 0 and nothing is saved.
        assertEquals(0, trial()!!.points)
        assertNull(MicTune.saved(ctx))
        feed { if (it % 4 == 0) 3000 else 30 }   // 말소리 조각이 섞임
        val s = trial(MicTune.WAYS[1])!!
        // Every fourth chunk is 3000 and the rest 30, so points are 3000 - 30 = 2970 and this way
        // is saved.
        assertEquals(3000 - 30, s.points)
        assertEquals("${MicTune.WAYS[1].name}: 최고 3000 · 바탕 30", s.toString())
        assertEquals(MicTune.WAYS[1], MicTune.saved(ctx))
    }

    @Test fun stoppedTrialReportsNothing() {
        feed { 3000 }
        var s: MicTune.Score? = null
        // Stopped before any chunk is gathered, so even after idling no score or saved way
        // appears.
        MicTune.trial(ctx, MicTune.WAYS[0]) { s = it }.stop()
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertNull(s)
        assertNull(MicTune.saved(ctx))
    }

    @Test fun wavHeaderAndData() {
        // Only 2 of the 3 samples are written: 2 × 2 bytes of data plus a 44-byte header give 48.
        val w = ByteBuffer.wrap(Clip.wav(shortArrayOf(1, -2, 3), 2, 16000)).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(48, w.capacity())
        // The RIFF size is 48 - 8 = 40.
        assertEquals("RIFF", String(w.array(), 0, 4)); assertEquals(40, w.getInt(4))
        assertEquals("WAVEfmt ", String(w.array(), 8, 8))
        assertEquals(1, w.getShort(20).toInt()); assertEquals(1, w.getShort(22).toInt())
        // Byte rate 32000 is 16000 samples/s × 2 bytes for mono 16-bit.
        assertEquals(16000, w.getInt(24)); assertEquals(32000, w.getInt(28))
        assertEquals(2, w.getShort(32).toInt()); assertEquals(16, w.getShort(34).toInt())
        assertEquals("data", String(w.array(), 36, 4)); assertEquals(4, w.getInt(40))
        assertEquals(1, w.getShort(44).toInt()); assertEquals(-2, w.getShort(46).toInt())
        // (9 + 16) / 2 = 12.5, then the square root; an empty array gives 0.
        assertEquals(Math.sqrt(12.5), Clip.rms(shortArrayOf(3, -4)), 1e-9)
        assertEquals(0.0, Clip.rms(ShortArray(0)), 0.0)
    }

    /**
     * Runs four sessions; each start makes a new recognizer, so the latest is fetched each time.
     * An rms of 10 reaches the listener as 1.0, a network error becomes a failure message, and
     * no-match becomes an empty heard.
     */
    @Test fun earsPassPartialFinalAndErrors() {
        val log = ArrayList<String>()
        val to = object : Ears.To {
            override fun level(v: Float) { log.add("level $v") }
            override fun note(msg: String) {}
            override fun hearing(said: String) { log.add("hearing $said") }
            override fun heard(said: String) { log.add("heard $said") }
            override fun failed(reason: String) { log.add("failed $reason") }
        }
        val ears = Ears(ctx)
        fun said(s: String) = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s))
        }
        ears.start(to)
        val r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        r.triggerOnRmsChanged(10f)
        r.triggerOnPartialResults(said("안녕"))
        r.triggerOnResults(said("안녕하세요"))
        ears.start(to)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        ears.start(to)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        ears.start(to)
        // Keeps the last session's recognizer so a result can be fired after stop.
        val old = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        ears.stop()
        old.triggerOnResults(said("늦은 말"))      // 거둔 뒤의 소식은 버린다
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("level 1.0", "hearing 안녕", "heard 안녕하세요", "failed 네트워크 오류", "heard "), log)
    }
}
