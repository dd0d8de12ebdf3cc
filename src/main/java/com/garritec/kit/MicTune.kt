package com.garritec.kit

import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper

/**
 * 마이크 맞추기. 길(소스와 표본율)마다 몇 초씩 들어 보고 점수를 매긴다.
 * 점수는 길마다 저장되고, saved()는 말소리가 잡힌 길 가운데 가장 높은 것을 준다.
 */
object MicTune {
    private const val PREFS = "kit_mic_tune"
    private const val TRIAL_MS = 3000L

    /** 시험할 길 하나. name은 화면과 저장에 쓴다. */
    data class Way(val name: String, val source: Int, val rate: Int)

    val WAYS = listOf(
        Way("음성 인식", MediaRecorder.AudioSource.VOICE_RECOGNITION, 16000),
        Way("기본 마이크", MediaRecorder.AudioSource.MIC, 16000),
        Way("통화", MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000),
    )

    /**
     * 한 길의 결과. loud = 가장 큰 조각, quiet = 바탕(하위 10%). 못 열었으면 opened=false.
     * points는 말소리로 볼 만할 때만 loud-quiet, 아니면 0.
     * 예: 최고 900 · 바탕 40 → 860, 최고 110 · 바탕 40 → 0 (기준 max(100, 120)에 못 미침)
     */
    class Score(val way: Way, val opened: Boolean, val loud: Int, val quiet: Int) {
        val points: Int
            get() = if (!opened || loud < maxOf(quiet * 2.5, quiet + 80.0)) 0 else loud - quiet

        override fun toString() =
            if (!opened) "${way.name}: 열지 못함" else "${way.name}: 최고 $loud · 바탕 $quiet"
    }

    /**
     * way로 TRIAL_MS 동안 듣고 점수를 저장한 뒤 cb를 주 스레드에서 부른다.
     * 돌려준 Mic을 밖에서 stop()하면 cb는 오지 않는다.
     */
    fun trial(ctx: Context, way: Way, cb: (Score) -> Unit): Mic {
        val app = ctx.applicationContext
        val ui = Handler(Looper.getMainLooper())
        val levels = ArrayList<Double>()
        val mic = Mic()
        val opened = mic.startWay(way) { buf, _ -> synchronized(levels) { levels.add(Clip.rms(buf)) } }
        ui.postDelayed({
            if (mic.stopped) return@postDelayed        // 창이 닫혀 그만둠
            mic.stop()
            val s = synchronized(levels) { levels.sorted() }
            val score = Score(way, opened, (s.lastOrNull() ?: 0.0).toInt(),
                (s.getOrNull(s.size / 10) ?: 0.0).toInt())
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(way.name, score.points).apply()
            cb(score)
        }, if (opened) TRIAL_MS else 0L)
        return mic
    }

    /** 저장된 점수가 가장 높은 길. 말소리가 잡힌 길이 없으면 null. */
    fun saved(ctx: Context): Way? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return WAYS.filter { p.getInt(it.name, 0) > 0 }.maxByOrNull { p.getInt(it.name, 0) }
    }
}
