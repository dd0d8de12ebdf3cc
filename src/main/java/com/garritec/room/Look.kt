/*
 * Turns JSON replies into caption lines or listener state, merges numbered lines, and measures how
 * much two frame signatures differ. Pace applies that difference to a stream of camera frames to
 * decide when one should be read. It keeps the previous signature, the moment stillness began, and
 * the signature and time of the last read. Call frame for every frame; after it returns true, call
 * done once the read ends, and call again to allow the same scene to be read once more.
 */
package com.garritec.room

import com.garritec.kit.Json
import kotlin.math.abs

/**
 * ‘눈’의 순수 로직: 응답 풀기, 프레임 서명 비교, 장면 읽기 박자.
 */
object Look {
    data class Line(val src: String, val to: String)

    // 번호가 붙은 자막 한 줄
    data class Heard(val n: Int, val src: String, val to: String)
    data class Live(val on: Boolean, val fresh: Boolean, val lines: List<Heard>)

    // 옛 자막과 새 자막을 번호로 합치고 최근 것만 남긴다
    fun keep(old: List<Heard>, more: List<Heard>, max: Int = 12): List<Heard> =
        (old + more.filter { f -> old.none { it.n == f.n } })
            .sortedBy { it.n }.takeLast(max)

    // 응답 본문에서 꺼낸 자막들; 자막에 관한 응답이 아니면 null
    fun lines(body: String): List<Line>? {
        val o = Json.obj(body) ?: return null
        // A reply with no "lines" key returns null, unlike a reply whose list is empty; entries
        // with both src and to empty are dropped.
        if (Json.at(o, "lines") == null) return null
        return Json.list(o, "lines")
            .map { Line(Json.str(it, "src"), Json.str(it, "to")) }
            .filter { it.src.isNotEmpty() || it.to.isNotEmpty() }
    }

    // 화면에 무엇을 크게 쓸지: 번역이 주, 원문은 작게. 번역이 없으면
    // 원문이 주가 되고 작은 줄은 빈다. (주, 작은 줄)을 돌려준다.
    fun show(l: Line): Pair<String, String> =
        if (l.to.isEmpty()) l.src to "" else l.to to l.src

    // 두 프레임 서명의 차이: 원소별 차이의 평균.
    // 프레임이 없거나 크기가 다르거나 비어 있으면 999.0 (틀림없이 ‘바뀜’)
    fun diff(a: IntArray?, b: IntArray?): Double {
        // The 999.0 result is above every threshold in Pace, so a missing or mismatched frame
        // always counts as moved and changed.
        if (a == null || b == null || a.size != b.size || a.isEmpty()) return 999.0
        var s = 0L
        // Example: a=[10,20], b=[13,14] gives 3+6=9, and 9/2=4.5.
        for (i in a.indices) s += abs(a[i] - b[i])
        return s.toDouble() / a.size
    }

    // 듣기 상태: 켜졌는지, 새 응답인지, 그리고 자막들
    fun live(body: String): Live? {
        val o = Json.obj(body) ?: return null
        // Only a boolean true counts as on or fresh; a line without "n" gets number 0.
        if (Json.at(o, "on") == null) return null
        return Live(
            on = Json.at(o, "on") == true,
            fresh = Json.at(o, "fresh") == true,
            lines = Json.list(o, "lines").map {
                Heard(Json.num(it, "n")?.toInt() ?: 0, Json.str(it, "src"), Json.str(it, "to"))
            })
    }

    // 카메라 장면 읽기의 박자: 다음 프레임을 읽을 때인지 정한다.
    //
    // 앞 프레임과의 차이가 `moveAt`보다 크면 프레임이 움직인 것으로 보고
    // 고요함을 처음부터 다시 잰다. 읽을 수 있는 것은 프레임이
    // `stillMs` 이상 고요히 있었고, 지난 읽기 뒤로 `gapMs` 이상 지났고,
    // 장면이 마지막에 읽은 것과 `changeAt`보다 더 다를 때뿐이다.
    class Pace(
        private val moveAt: Double = 6.0,
        private val changeAt: Double = 10.0,
        private val stillMs: Long = 600L,
        private val gapMs: Long = 1500L
    ) {
        private var prev: IntArray? = null
        /**
         * A value of 0 means the stillness clock has not started yet.
         */
        private var stillFrom = 0L
        private var shotSig: IntArray? = null
        private var shotAt = 0L

        /**
         * Set when frame returns true and cleared only by done; while it is set, frame always
         * returns false.
         */
        var busy = false

        /** 멈춰 있는 동안에는 프레임을 읽지 않는다. */
        var paused = false

        /**
         * 지금 장면을 읽어야 하는지. `true`이면 부르는 쪽이 응답이나 오류에
         * [done]을 불러야 한다. 아니면 `busy`가 풀리지 않는다.
         */
        fun frame(sig: IntArray, now: Long): Boolean {
            val d = diff(prev, sig)
            // The copy keeps the stored signature unchanged if the caller reuses its array.
            prev = sig.copyOf()
            // The first frame always starts the clock, because a null prev makes diff return
            // 999.0.
            if (d > moveAt || stillFrom == 0L) stillFrom = now
            // Example with defaults: stillness began at 1000 and the last read was at 500. At
            // 1700, 700 ms still passes the 600 ms limit and the 1200 ms gap fails the 1500 ms
            // limit, so no read.
            if (busy || paused || now - stillFrom < stillMs || now - shotAt < gapMs) return false
            val s = shotSig
            // A scene within changeAt of the last read is skipped, so a steady view is read only
            // once.
            if (s != null && diff(s, sig) <= changeAt) return false
            shotSig = sig.copyOf()
            shotAt = now
            busy = true
            return true
        }

        /** 마지막 읽기를 잊어, 다음 고요한 프레임을 다시 읽게 한다. */
        fun again() { shotSig = null; shotAt = 0L }

        /** 읽기가 끝났다 — 또 청할 수 있다. */
        fun done() { busy = false }
    }
}
