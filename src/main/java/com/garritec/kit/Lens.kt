package com.garritec.kit

/**
 * 렌즈에 보이는 글의 폭. 영문·숫자 한 글자가 1칸, 한글·한자·가나·전각 글자와 그림 문자는 2칸,
 * 결합 부호와 보이지 않는 글자는 0칸이다. 본문 한 줄(17sp)에 LINE칸이 들어간다.
 */
object Lens {

    /** 본문 한 줄에 들어가는 칸 수: 한글이면 16자. */
    const val LINE = 32

    /** 글 전체의 칸 수. 예: "AB가" → 4 */
    fun width(s: String): Int {
        var n = 0
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            n += cells(cp)
            i += Character.charCount(cp)
        }
        return n
    }

    /** 한 줄에 넘치면 자르고 "…"(1칸)을 붙인다. 자른 뒤 폭은 LINE을 넘지 않는다. */
    fun clip(s: String): String {
        if (width(s) <= LINE) return s
        val b = StringBuilder()
        var n = 0
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val w = cells(cp)
            if (n + w > LINE - 1) break
            b.appendCodePoint(cp)
            n += w
            i += Character.charCount(cp)
        }
        return b.toString().trimEnd() + "…"
    }

    private fun cells(cp: Int): Int {
        when (Character.getType(cp).toByte()) {
            Character.NON_SPACING_MARK, Character.ENCLOSING_MARK, Character.FORMAT, Character.CONTROL -> return 0
        }
        if (cp in 0xFE00..0xFE0F) return 0  // 모양 고르개
        return if (wide(cp)) 2 else 1
    }

    // 동아시아 넓은 글자(W/F)와 그림 문자
    private fun wide(cp: Int): Boolean =
        cp in 0x1100..0x115F ||      // 한글 자모(초성)
        cp in 0x2E80..0x303E ||      // CJK 부수·기호
        cp in 0x3041..0x33FF ||      // 가나·호환 자모·CJK 호환
        cp in 0x3400..0x4DBF ||
        cp in 0x4E00..0x9FFF ||
        cp in 0xA000..0xA4CF ||
        cp in 0xA960..0xA97F ||
        cp in 0xAC00..0xD7A3 ||      // 한글 음절
        cp in 0xF900..0xFAFF ||
        cp in 0xFE30..0xFE4F ||
        cp in 0xFF00..0xFF60 ||      // 전각
        cp in 0xFFE0..0xFFE6 ||
        cp in 0x1F300..0x1F64F ||    // 그림 문자
        cp in 0x1F900..0x1F9FF ||
        cp in 0x20000..0x3FFFD
}
