/*
 * Tests Look's JSON readers, its merge of numbered heard lines, its signature difference and the
 * Pace gate. Pace decides when a still camera scene should be read. The Pace test is a timed
 * script: a change starts a stillness clock, 600 ms of stillness allows a read, and reads stay
 * blocked until done. Afterwards, the same scene is held back until again is called, and paused
 * blocks everything.
 */
package com.garritec.room

import com.garritec.room.Look.Heard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LookTest {

    @Test fun linesAndLive() {
        // Entries with both src and to empty are dropped, and a missing to becomes empty. A body
        // without lines, or one that is not JSON, gives null.
        assertEquals(listOf(Look.Line("a", "b"), Look.Line("c", "")),
            Look.lines("{\"lines\":[{\"src\":\"a\",\"to\":\"b\"},{\"src\":\"\",\"to\":\"\"},{\"src\":\"c\"}]}"))
        assertEquals(emptyList<Look.Line>(), Look.lines("{\"lines\":[]}"))
        assertNull(Look.lines("{\"on\":true}"))
        assertNull(Look.lines("bad"))
        // fresh given as 1 and on given as "yes" both read as false, so only JSON true counts. A
        // line without n gets 0, and a body without on gives null.
        assertEquals(Look.Live(true, false, listOf(Heard(2, "s", "t"), Heard(0, "x", ""))),
            Look.live("{\"on\":true,\"fresh\":1,\"lines\":[{\"n\":2,\"src\":\"s\",\"to\":\"t\"},{\"src\":\"x\"}]}"))
        assertEquals(Look.Live(false, true, emptyList()), Look.live("{\"on\":\"yes\",\"fresh\":true}"))
        assertNull(Look.live("{\"lines\":[]}"))
    }

    @Test fun keepMergesByNumber() {
        val h = (1..5).map { Heard(it, "s$it", "") }
        // The merge returns lines in number order. For a duplicate number the already-kept line
        // wins, so Heard(2, "dup") is ignored.
        assertEquals(listOf(h[0], h[1], Heard(3, "new", "")), Look.keep(listOf(h[1], h[0]), listOf(Heard(2, "dup", ""), Heard(3, "new", ""))))
        // With max 3 the merged list of 1 to 6 keeps only its last three, 4, 5 and 6.
        assertEquals(h.drop(3) + Heard(6, "", ""), Look.keep(h, listOf(Heard(6, "", "")), max = 3))
    }

    @Test fun diffAveragesOrGives999() {
        // The mean absolute difference is (|10−13| + |20−14|) / 2 = 4.5. A null signature, unequal
        // lengths or empty arrays give 999 instead.
        assertEquals(4.5, Look.diff(intArrayOf(10, 20), intArrayOf(13, 14)), 0.0)
        assertEquals(listOf(999.0, 999.0, 999.0), listOf(Look.diff(null, intArrayOf(1)),
            Look.diff(intArrayOf(1), intArrayOf(1, 2)), Look.diff(intArrayOf(), intArrayOf())))
    }

    @Test fun paceReadsStillChangedScenes() {
        val p = Look.Pace()
        val s = IntArray(4) // 같은 배열을 다시 쓴다 — Pace가 복사해 둬야 한다
        fun f(v: Int, t: Long) = run { s.fill(v); p.frame(s, t) }
        assertFalse(f(0, 10_000)) // 시계가 막 시작
        assertFalse(f(0, 10_500)) // 아직 600ms 전
        // 10_600 is 600 ms after the clock started at 10_000, so the still scene is now read.
        assertTrue(f(0, 10_600))
        assertFalse(f(0, 13_000)) // busy
        p.done()
        assertFalse(f(0, 13_000)) // 같은 장면
        assertFalse(f(50, 13_100)) // 움직여 시계가 다시 시작
        assertFalse(f(50, 13_600))
        // Movement at 13_100 restarted the clock, and 13_700 is 600 ms later.
        assertTrue(f(50, 13_700))
        p.done()
        assertFalse(f(55, 13_800)) // 간격 1500ms 전
        assertFalse(f(55, 15_300)) // 5만큼 달라 그대로 본다
        p.again()
        // At 15_300 the interval since 13_700 had passed but the scene counted as the same one.
        // Calling again lets that same scene be read.
        assertTrue(f(55, 15_400))
        p.done(); p.again(); p.paused = true
        assertFalse(f(55, 17_000))
        p.paused = false
        // Clearing paused alone turns the same call at 17_000 from false to true.
        assertTrue(f(55, 17_000))
    }
}
