/*
 * Plays short tones and vibrations for app events through one shared play path. Each named cue
 * picks a tone type, a tone length and a vibration length. Nothing sounds or vibrates while on is
 * false. The on flag is read from the "room" preferences under "cue" and written back there, so it
 * survives restarts.
 */
package com.garritec.room

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/**
 * 짧은 신호음과 떨림. 끄면(설정 "cue") 소리도 떨림도 없다.
 */
class Cue(private val ctx: Context) {
    private val keep = ctx.getSharedPreferences("room", Context.MODE_PRIVATE)

    var on: Boolean = keep.getBoolean("cue", true)
        private set

    /** 듣기 신호음이 끝나고 울림이 가라앉을 때까지 — 그 뒤에 마이크를 연다. */
    val listenMs: Long = LISTEN_TONE_MS + 150L

    /**
     * If the tone generator cannot be built, tone stays null and every cue can still vibrate.
     */
    private val tone: ToneGenerator? = try { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }
        catch (e: RuntimeException) { Log.w("room", "신호음", e); null }
    private val buzz: Vibrator? = ctx.getSystemService(Vibrator::class.java)

    /** 알아들음. */
    fun got() = play(ToneGenerator.TONE_PROP_BEEP, 120, 25)

    /** 안 됨. */
    fun oops() = play(ToneGenerator.TONE_PROP_NACK, 300, 80)

    /** 이제 말하세요. */
    fun listen() = play(ToneGenerator.TONE_PROP_PROMPT, LISTEN_TONE_MS.toInt(), 20)

    /** 찰칵. */
    fun shutter() = play(ToneGenerator.TONE_PROP_BEEP, 60, 40)

    /** 됐음. */
    fun ok() = play(ToneGenerator.TONE_PROP_ACK, 200, 30)

    /**
     * The new value takes effect at once; apply() writes the preference asynchronously.
     */
    fun setOn(on: Boolean) {
        this.on = on
        keep.edit().putBoolean("cue", on).apply()
    }

    private fun play(type: Int, ms: Int, buzzMs: Long) {
        if (!on) return
        tone?.startTone(type, ms)
        // 떨림은 VIBRATE 권한이 있을 때만
        if (ctx.checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED)
            buzz?.vibrate(VibrationEffect.createOneShot(buzzMs, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    companion object {
        /**
         * The listen tone lasts 200 ms, so listenMs is 200 + 150 = 350 ms.
         */
        private const val LISTEN_TONE_MS = 200L
    }
}
