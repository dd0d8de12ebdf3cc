/*
 * Checks that Lens.width gives wide CJK glyphs two columns and combining marks none. Also checks
 * that clip cuts text to Lens.LINE columns and ends it with an ellipsis.
 */
package com.garritec.kit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class LensTest {
    @Test fun widthCountsWideAsTwo() {
        assertEquals(4, Lens.width("AB가"))
        assertEquals(6, Lens.width("漢字カ"))
        assertEquals(1, Lens.width("e\u0301"))  // 결합 부호는 0칸
    }

    @Test fun clipKeepsShortAndCutsLong() {
        val ok = "a".repeat(Lens.LINE)
        assertSame(ok, Lens.clip(ok))
        val c = Lens.clip("가".repeat(Lens.LINE))
        assertEquals("가".repeat(Lens.LINE / 2 - 1) + "…", c)
        // 넓은 글자가 끝에 걸리면 반 칸을 남기고 자른다
        val d = Lens.clip("a" + "가".repeat(Lens.LINE))
        // After the leading "a", only (LINE-2)/2 wide glyphs fit before the ellipsis.
        assertEquals("a" + "가".repeat((Lens.LINE - 2) / 2) + "…", d)
        assertEquals(true, Lens.width(d) <= Lens.LINE)
    }
}
