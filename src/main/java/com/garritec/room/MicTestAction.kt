/*
 * Runs the microphone step of the check. It records into a five-second 16 kHz buffer and stops
 * after 3.5 seconds. The loudness of each buffer decides a pass or fail row, and the captured
 * audio is then sent as WAV to the hear endpoint so the transcript can be shown. Each asynchronous
 * step re-checks turn and stage, so a stale run stops quietly. Every path that is still current
 * ends in camTest.
 */
package com.garritec.room

import com.garritec.kit.Clip
import com.garritec.kit.Mic
import com.garritec.kit.MicTune

class MicTestAction(
    private val mine: Int, private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (mine == activity.turn && activity.stage == MainActivity.Stage.CHECK) {
            val cap = 16000 * 5                  // 16kHz로 5초 분량
            val pcm = ShortArray(cap)
            val levels = ArrayList<Double>()
            // Guards levels, pcm, n and rate, which the capture callback writes and the delayed
            // check later reads.
            val lock = Any()
            var n = 0
            var rate = 16000
            val mic = Mic()
            // 이 폰에서 소릿길이 잡힌 것이 있으면 그대로. 없으면 기본 후보를 차례로.
            val way = MicTune.saved(activity)
            val got: (ShortArray, Int) -> Unit = { buf, r ->
                synchronized(lock) {
                    rate = r
                    levels.add(Clip.rms(buf))      // 세기와 파일은 한 흐름이어야 말이 맞는다
                    // Clamps to the remaining space, so audio past five seconds is dropped. For
                    // example, with n=79000 and a 2048-sample buffer, only 1000 samples are taken.
                    val take = minOf(buf.size, cap - n)
                    if (take > 0) {
                        System.arraycopy(buf, 0, pcm, n, take)
                        n += take
                    }
                }
            }
            // A saved way is tried on its own; otherwise speechSources are passed to startFrom.
            val opened = if (way != null) mic.startWay(way, got)
                else mic.startFrom(mic.speechSources, got)
            if (way != null) activity.row("· 맞춘 마이크: ${way.name}")
            if (!opened) {
                activity.rowSet("✗ 마이크를 열지 못함 · 다른 앱이 쓰는 중일 수 있음")
                activity.camTest(mine)
                return
            }
            // At 16 kHz, 3.5 seconds is about 56000 samples, which fits within the 80000-sample
            // buffer.
            activity.later(3500) {
                mic.stop()
                if (mine != activity.turn || activity.stage != MainActivity.Stage.CHECK) return@later
                activity.cue.got()
                // 세기와 파일은 같은 한 흐름이어야 말이 맞는다.
                val (lv, total, r) = synchronized(lock) { Triple(ArrayList(levels), n, rate) }
                val s = lv.sorted()
                // With 20 levels, index 2 of the sorted list is the tenth-percentile floor. An
                // empty list gives 0.
                val quiet = s.getOrNull(s.size / 10) ?: 0.0    // 깔린 소음 = 조용한 층
                val loud = s.lastOrNull() ?: 0.0               // 가장 큰 한 조각(말의 순간)
                val dead = lv.count { it == 0.0 }              // 세기가 0인 조각 수
                val detail = "최고 ${loud.toInt()} · 바탕 ${quiet.toInt()}"
                // Example: quiet 40 gives a threshold of max(100, 120) = 120, so loud 110 fails.
                // Quiet 200 gives max(500, 280) = 500.
                activity.rowSet(when {
                    lv.isEmpty() || dead == lv.size -> "✗ 마이크에서 소리가 0만 들어옴"
                    // 최고가 바탕의 2.5배나 바탕+80 중 큰 쪽에 못 미치면 말소리로 보지 않는다.
                    loud < maxOf(quiet * 2.5, quiet + 80) ->
                        "✗ 말소리가 거의 안 잡힘 ($detail)"
                    else -> "✓ 마이크 ($detail)"
                })
                // Fewer than 4000 samples (a quarter second at 16 kHz), or all-zero input, skips
                // transcription. A weak-speech result still goes on to transcribe.
                if (total < 4000 || dead == lv.size) {
                    activity.camTest(mine)
                    return@later
                }
                activity.row("· 받아 적는 중…")
                // Only the first total samples are encoded, at the rate the callback last
                // reported.
                val wav = Clip.wav(pcm, total, r)
                // The upload runs on its own thread, and the result returns to the screen through
                // ui.post.
                Thread({
                    val (st, body) = activity.http("POST", activity.base + "/agent/hear", null,
                        activity.auth() + mapOf("Content-Type" to "audio/wav",
                            "x-lang" to "ko-KR"), wav)
                    val heard = Talk.heard(body)
                    activity.ui.post {
                        if (mine != activity.turn || activity.stage != MainActivity.Stage.CHECK) return@post
                        // A null transcript counts as failure and is described from the status and
                        // body. Shown text is cut to 24 characters.
                        activity.rowSet(when {
                            heard == null -> "✗ 받아 적기 실패 · ${Talk.hearFail(st, body).take(30)}"
                            heard.isBlank() -> "✗ 받아 적은 말이 없음"
                            else -> "✓ 받아 적음: \"${heard.take(24)}\""
                        })
                        // camTest follows whatever the transcription outcome was.
                        activity.camTest(mine)
                    }
                }, "room-check-hear").start()
            }
        }
    }
}
