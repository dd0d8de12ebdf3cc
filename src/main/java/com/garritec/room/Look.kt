/*
 * Turns JSON replies into caption lines or listener state, merges numbered lines, and measures how
 * much two frame signatures differ. Pace applies that difference to a stream of camera frames to
 * decide when one should be read. It keeps the previous signature, the moment stillness began, and
 * the signature and time of the last read. Call frame for every frame; after it returns true, call
 * done once the read ends, and call again to allow the same scene to be read once more.
 */
package com.garritec.room

import com.garritec.kit.Json

/**
 * Чистая логика «глаза»: разбор ответов, сравнение кадров-сигнатур и темп чтения сцены.
 */
object Look {
    data class Line(val src: String, val to: String)

    // одна реплика с номером
    data class Heard(val n: Int, val src: String, val to: String)
    data class Live(val on: Boolean, val fresh: Boolean, val lines: List<Heard>)

    // слить старые реплики с новыми по номеру и оставить недавние
    fun keep(old: List<Heard>, more: List<Heard>, max: Int = 12): List<Heard> =
        (old + more.filter { f -> old.none { it.n == f.n } })
            .sortedBy { it.n }.takeLast(max)

    // готовые реплики из тела ответа; null если ответ не про реплики вовсе
    fun lines(body: String): List<Line>? {
        val o = Json.obj(body) ?: return null
        // A reply with no "lines" key returns null, unlike a reply whose list is empty; entries
        // with both src and to empty are dropped.
        if (Json.at(o, "lines") == null) return null
        return Json.list(o, "lines")
            .map { Line(Json.str(it, "src"), Json.str(it, "to")) }
            .filter { it.src.isNotEmpty() || it.to.isNotEmpty() }
    }

    // чем крупно писать на экране: перевод главный, оригинал помельче; если перевода
    // нет, главным идёт оригинал, а мелкая строка пустая. Возвращает (главное, что-помельче).
    fun show(l: Line): Pair<String, String> =
        if (l.to.isEmpty()) l.src to "" else l.to to l.src

    // разница между двумя кадрами-сигнатурами: средняя поэлементная разница.
    // нет кадра, размеры не совпали или он пуст — 999.0 (точно «изменилось»)
    fun diff(a: IntArray?, b: IntArray?): Double {
        // The 999.0 result is above every threshold in Pace, so a missing or mismatched frame
        // always counts as moved and changed.
        if (a == null || b == null || a.size != b.size || a.isEmpty()) return 999.0
        var s = 0L
        // Example: a=[10,20], b=[13,14] gives 3+6=9, and 9/2=4.5.
        for (i in a.indices) s += Math.abs(a[i] - b[i])
        return s.toDouble() / a.size
    }

    // состояние слушателя: включён ли он, свежий ли ответ, и реплики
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

    // Темп чтения сцены камерой: решает, пора ли читать очередной кадр.
    //
    // Кадр считается сдвинувшимся, если его разница с предыдущим больше `moveAt`;
    // тогда отсчёт спокойствия начинается заново. Читать можно, только когда кадр
    // простоял спокойно не меньше `stillMs`, с прошлого чтения прошло не меньше
    // `gapMs`, и сцена отличается от последней прочитанной больше чем на `changeAt`.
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

        /** Пока стоит пауза, кадры не читаются. */
        var paused = false

        /**
         * Нужно ли читать сцену прямо сейчас. На `true` вызывающий зовёт
         * [done] по ответу или ошибке, иначе `busy` не сбросится.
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

        /** Забыть последнее чтение, чтобы следующий спокойный кадр прочитался снова. */
        fun again() { shotSig = null; shotAt = 0L }

        /** Чтение завершено — можно просить ещё. */
        fun done() { busy = false }
    }
}
