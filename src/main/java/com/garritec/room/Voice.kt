/*
 * Speaks text from a server-rendered WAV or from the device TextToSpeech engine and reports the
 * outcome on the main thread. say first calls hush, which raises gen; it then speaks at once, or
 * fetches the WAV on a worker thread and posts the result back. play falls back to speak on any
 * playback failure. Every late callback (the fetch post, MediaPlayer listeners, utterance ids)
 * compares its captured generation with gen and drops itself when stale. Speech asked for before
 * the engine's init callback waits in waiting until ready runs it.
 */
package com.garritec.room

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.io.File
import java.util.Locale

/**
 * 읽어 주기. 서버 목소리를 고르면(설정 "cloud") cloud(text)로 받은 WAV를 틀고,
 * 못 받거나 못 틀면 안경의 TextToSpeech로 읽는다. then은 메인 스레드에서 한 번 —
 * 끝까지 읽으면 true, 못 읽으면 false. hush나 새 say로 끊긴 것은 알리지 않는다.
 */
class Voice(private val ctx: Context, private val cloud: (String) -> ByteArray?) {
    /**
     * The same "room" preferences file holds the key and base that Wait reads.
     */
    private val keep = ctx.getSharedPreferences("room", Context.MODE_PRIVATE)
    /**
     * Engine and fetch-thread callbacks are posted here before they touch gen, player or saying.
     */
    private val ui = Handler(Looper.getMainLooper())
    private var preferCloud = keep.getBoolean("cloud", false)

    /**
     * Follows the preference, not the path that actually spoke: a cloud request that fell back to
     * TextToSpeech still reports the server label.
     */
    val where: String get() = if (preferCloud) "서버" else "안경"

    /** say·hush마다 늘어 끊긴 말의 늦은 콜백을 버린다. */
    private var gen = 0
    /**
     * Non-null only while a WAV is playing; hush releases it.
     */
    private var player: MediaPlayer? = null

    // TextToSpeech: 0 준비 중, 1 됨, -1 못 씀. 준비 중에 온 말은 하나만 기다린다.
    private var ttsState = 0
    private var waiting: (() -> Unit)? = null
    /**
     * Callback of the utterance in flight; ended takes and clears it so it fires once.
     */
    private var saying: ((Boolean) -> Unit)? = null
    /**
     * The init status is posted to the main looper, so ready runs on the same thread as the other
     * callbacks.
     */
    private val tts: TextToSpeech = TextToSpeech(ctx) { st -> ui.post { ready(st) } }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { ui.post { ended(id, true) } }
            @Deprecated("API 21부터 onError(id, code)")
            override fun onError(id: String?) { ui.post { ended(id, false) } }
            // Both error overloads report false, so failures look the same on every API level.
            override fun onError(id: String?, code: Int) { ui.post { ended(id, false) } }
        })
    }

    /**
     * Example: with gen at 4, hush makes it 5 and my is 5; a later say raises gen to 6, so this
     * fetch's post sees 5 != 6 and returns.
     */
    fun say(text: String, then: ((Boolean) -> Unit)? = null) {
        hush()
        val my = gen
        if (!preferCloud) { speak(text, my, then); return }
        Thread({
            // Any exception from cloud becomes null, which leads to the TextToSpeech fallback.
            val wav = try { cloud(text) } catch (e: Exception) { Log.w("room", "서버 목소리", e); null }
            ui.post {
                if (my != gen) return@post
                if (wav != null && wav.isNotEmpty()) play(wav, text, my, then) else speak(text, my, then)
            }
        }, "room-say").start()
    }

    fun hush() {
        gen++
        waiting = null; saying = null
        player?.release(); player = null
        // Before the engine is ready, or after it failed, there is nothing to stop.
        if (ttsState == 1) tts.stop()
    }

    fun setPreferCloud(on: Boolean) {
        preferCloud = on
        keep.edit().putBoolean("cloud", on).apply()
    }

    private fun play(wav: ByteArray, text: String, my: Int, then: ((Boolean) -> Unit)?) {
        val mp = MediaPlayer()
        player = mp
        try {
            val f = File(ctx.cacheDir, "say.wav")
            // Every play overwrites the one cache file say.wav.
            f.writeBytes(wav)
            mp.setDataSource(f.path)
            mp.setOnCompletionListener {
                if (my == gen) { mp.release(); player = null; then?.invoke(true) }
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            mp.setOnErrorListener { _, _, _ ->
                if (my == gen) { mp.release(); player = null; speak(text, my, then) }
                true
            }
            mp.prepare()
            mp.start()
        } catch (e: Exception) {
            // 틀지 못하면 안경 목소리로
            Log.w("room", "WAV 틀기", e)
            // Released before the fallback so no stale player is left behind.
            mp.release(); player = null
            speak(text, my, then)
        }
    }

    private fun speak(text: String, my: Int, then: ((Boolean) -> Unit)?) {
        // -1 fails at once, 0 parks a closure that re-enters speak after ready, and 1 speaks.
        when (ttsState) {
            -1 -> then?.invoke(false)
            0 -> waiting = { speak(text, my, then) }
            else -> {
                // The id carries the generation, e.g. gen 7 gives "say7"; after a hush it no
                // longer matches "say$gen" in ended.
                val id = "say$my"
                saying = then
                if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
                    // Cleared so a stray ended cannot fire the callback a second time.
                    saying = null
                    then?.invoke(false)
                }
            }
        }
    }

    private fun ready(status: Int) {
        ttsState = if (status == TextToSpeech.SUCCESS) 1 else -1
        if (ttsState == 1) tts.language = Locale.KOREAN
        val w = waiting
        waiting = null
        // ttsState is set before the parked closure runs, so the re-entered speak takes the ready
        // or failed branch instead of parking again.
        w?.invoke()
    }

    private fun ended(id: String?, ok: Boolean) {
        if (id != "say$gen") return
        val t = saying
        saying = null
        t?.invoke(ok)
    }
}
