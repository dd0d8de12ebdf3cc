/*
 * Builds a QR code as a square grid of booleans from a string, with byte-mode data and level M
 * error correction, in versions 1 to 20. make drives it: version picks the smallest version that
 * fits, codewords turns the UTF-8 bytes into data codewords, interleave splits them into blocks
 * and appends Reed–Solomon bytes, and skeleton lays out the fixed patterns. Then, for each of the
 * eight masks, the bits are placed, masked and given format and version info, and the grid is
 * scored by penalty; the grid with the lowest score is returned. The GF(256) tables are built once
 * in init and are only read after that.
 */
package com.garritec.room

import kotlin.math.abs
import kotlin.math.max

/**
 * 초소형 QR 인코더 — 바이트 모드, 버전 1~20, 오류정정 M, 8가지 마스크 중 점수 최저 선택.
 * 의존성 없음. make(text) = true가 검은 모듈인 정사각 행렬.
 */
object Qr {
    // ---- GF(256) ----
    private val EXP = IntArray(512)
    /**
     * LOG maps each nonzero field element to its exponent; LOG[0] is never written and is never
     * read, because mul returns 0 when either operand is zero.
     */
    private val LOG = IntArray(256)

    /**
     * Fills the tables by repeated doubling in GF(256), starting from 1, so that EXP[i] is the
     * generator raised to the power i.
     */
    init {
        var x = 1
        for (i in 0 until 255) {
            EXP[i] = x; LOG[x] = i
            x = x shl 1
            // When doubling overflows into bit 8, XOR with the reduction polynomial 0x11d brings
            // the value back into the range 0..255.
            if (x and 0x100 != 0) x = x xor 0x11d
        }
        // EXP is copied into 255..511 so that mul can index LOG[a]+LOG[b], which is at most 508,
        // without taking a modulus.
        for (i in 255 until 512) EXP[i] = EXP[i - 255]
    }

    /**
     * Multiplies by adding logarithms; for example, mul(2, 2) is EXP[1+1] = 4.
     */
    private fun mul(a: Int, b: Int) = if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]

    /**
     * Builds the product of (x + α^i) for i in 0 until n, with the highest-degree coefficient
     * first and p[0] always 1; the result has n+1 coefficients.
     */
    private fun genPoly(n: Int): IntArray {
        var p = intArrayOf(1)
        for (i in 0 until n) {
            val q = IntArray(p.size + 1)
            for (j in p.indices) {
                q[j] = q[j] xor p[j]
                // Each step multiplies the polynomial by (x + α^i): the shifted copy is XORed with
                // p scaled by EXP[i].
                q[j + 1] = q[j + 1] xor mul(p[j], EXP[i])
            }
            p = q
        }
        return p
    }

    /**
     * Computes the n error-correction bytes as the remainder of data·x^n divided by genPoly(n), by
     * long division done in place over a buffer padded with n zeros.
     */
    private fun ecBytes(data: IntArray, n: Int): IntArray {
        val g = genPoly(n)
        val res = IntArray(data.size + n)
        data.copyInto(res)
        for (i in data.indices) {
            val c = res[i]
            // A zero leading term needs no subtraction, which skips the inner loop.
            if (c != 0) for (j in g.indices) res[i + j] = res[i + j] xor mul(g[j], c)
        }
        // After every data position has been eliminated, only the last n entries of the buffer
        // hold the remainder.
        return res.copyOfRange(data.size, res.size)
    }

    // v → intArrayOf(총코드워드, EC/블록, g1블록수, g1데이터, g2블록수, g2데이터), 오류정정 M
    private val BLOCKS: Map<Int, IntArray> = mapOf(
        1 to intArrayOf(26, 10, 1, 16, 0, 0),
        2 to intArrayOf(44, 16, 1, 28, 0, 0),
        3 to intArrayOf(70, 26, 1, 44, 0, 0),
        4 to intArrayOf(100, 18, 2, 32, 0, 0),
        5 to intArrayOf(134, 24, 2, 43, 0, 0),
        6 to intArrayOf(172, 16, 4, 27, 0, 0),
        7 to intArrayOf(196, 18, 4, 31, 0, 0),
        8 to intArrayOf(242, 22, 2, 38, 2, 39),
        9 to intArrayOf(292, 22, 3, 36, 2, 37),
        10 to intArrayOf(346, 26, 4, 43, 1, 44),
        11 to intArrayOf(404, 30, 1, 50, 4, 51),
        12 to intArrayOf(466, 22, 6, 36, 2, 37),
        13 to intArrayOf(532, 22, 8, 37, 1, 38),
        14 to intArrayOf(581, 24, 4, 40, 5, 41),
        15 to intArrayOf(655, 24, 5, 41, 5, 42),
        16 to intArrayOf(733, 28, 7, 45, 3, 46),
        17 to intArrayOf(815, 28, 10, 46, 1, 47),
        18 to intArrayOf(901, 26, 9, 43, 4, 44),
        19 to intArrayOf(991, 26, 3, 44, 11, 45),
        20 to intArrayOf(1085, 26, 3, 41, 13, 42),
    )

    // v → 정렬 패턴 중심 좌표
    private val ALIGNMENT: Map<Int, IntArray> = mapOf(
        1 to intArrayOf(), 2 to intArrayOf(6, 18), 3 to intArrayOf(6, 22), 4 to intArrayOf(6, 26),
        5 to intArrayOf(6, 30), 6 to intArrayOf(6, 34), 7 to intArrayOf(6, 22, 38),
        8 to intArrayOf(6, 24, 42), 9 to intArrayOf(6, 26, 46), 10 to intArrayOf(6, 28, 50),
        11 to intArrayOf(6, 30, 54), 12 to intArrayOf(6, 32, 58), 13 to intArrayOf(6, 34, 62),
        14 to intArrayOf(6, 26, 46, 66), 15 to intArrayOf(6, 26, 48, 70), 16 to intArrayOf(6, 26, 50, 74),
        17 to intArrayOf(6, 30, 54, 78), 18 to intArrayOf(6, 30, 56, 82), 19 to intArrayOf(6, 30, 58, 86),
        20 to intArrayOf(6, 34, 62, 90),
    )

    // 마스크 0~7: (행, 열)이 true면 데이터 모듈 반전
    private val MASKS = arrayOf<(Int, Int) -> Boolean>(
        { r, c -> (r + c) % 2 == 0 },
        { r, _ -> r % 2 == 0 },
        { _, c -> c % 3 == 0 },
        { r, c -> (r + c) % 3 == 0 },
        { r, c -> (r / 2 + c / 3) % 2 == 0 },
        { r, c -> (r * c) % 2 + (r * c) % 3 == 0 },
        { r, c -> ((r * c) % 2 + (r * c) % 3) % 2 == 0 },
        { r, c -> ((r + c) % 2 + (r * c) % 3) % 2 == 0 },
    )

    /**
     * Data capacity is the total codewords minus the EC bytes of all blocks; for example, v=8
     * gives 242 − 22·4 = 154.
     */
    private fun dataCount(v: Int): Int {
        val b = BLOCKS.getValue(v)
        return b[0] - b[1] * (b[2] + b[4])
    }

    /** 주어진 텍스트를 담을 최소 버전(1~20). 안 들어가면 0. */
    fun version(text: String): Int {
        val len = text.toByteArray(Charsets.UTF_8).size
        // Reserves 2 bytes for the mode and terminator plus the length field; for example, 20
        // bytes fail v=1 (needs 23, capacity 16) and fit v=2 (capacity 28), so the result is 2.
        for (v in 1..20) if (dataCount(v) >= 2 + (lenBits(v) / 8) + len) return v
        return 0
    }

    /**
     * The byte-mode length field grows from 8 to 16 bits from version 10 on, which also changes
     * the room version reserves.
     */
    private fun lenBits(v: Int) = if (v < 10) 8 else 16

    // ---- 데이터 비트 → 코드워드 ----
    private class Bits {
        /**
         * Holds bits as '0'/'1' characters, with the most significant bit first, as put appends
         * them.
         */
        val sb = StringBuilder()
        fun put(value: Int, n: Int) { for (i in n - 1 downTo 0) sb.append(if (value ushr i and 1 == 1) '1' else '0') }
        val n get() = sb.length
        /**
         * Rebuilt on every access; substring needs the length to be a multiple of 8, so it may
         * only be read after codewords has padded to a byte boundary.
         */
        val bytes get() = ArrayList<Int>().also { l -> var i = 0; while (i < sb.length) { l.add(sb.substring(i, i + 8).toInt(2)); i += 8 } }
    }

    private fun codewords(text: String, v: Int): IntArray {
        val b = text.toByteArray(Charsets.UTF_8)
        val bits = Bits()
        bits.put(4, 4) // 바이트 모드
        bits.put(b.size, lenBits(v))
        for (x in b) bits.put(x.toInt() and 0xff, 8)
        // The terminator is up to four zero bits, cut short when the data already fills the
        // capacity.
        bits.put(0, minOf(4, dataCount(v) * 8 - bits.n)) // 종결 0
        // Pads with zeros to a whole byte before bytes is read.
        while (bits.n % 8 != 0) bits.put(0, 1)
        val pads = intArrayOf(0xEC, 0x11)
        var k = 0
        // Fills the remaining capacity by alternating the two pad bytes, starting with 0xEC.
        while (bits.bytes.size < dataCount(v)) { bits.put(pads[k % 2], 8); k++ }
        return bits.bytes.toIntArray()
    }

    /**
     * Splits the data into g1 blocks of g1d bytes, then g2 blocks of g2d bytes, and emits them
     * column by column across blocks, followed by the EC bytes in the same way.
     */
    private fun interleave(data: IntArray, v: Int): IntArray {
        val d = BLOCKS.getValue(v)
        val ec = d[1]; val g1 = d[2]; val g1d = d[3]; val g2 = d[4]; val g2d = d[5]
        val blocks = ArrayList<IntArray>(); var idx = 0
        repeat(g1) { blocks.add(data.copyOfRange(idx, idx + g1d)); idx += g1d }
        repeat(g2) { blocks.add(data.copyOfRange(idx, idx + g2d)); idx += g2d }
        val ecs = blocks.map { ecBytes(it, ec) }
        val out = ArrayList<Int>()
        // Group-2 blocks are one byte longer, so in the last column only they contribute; for v=8
        // that is index 38 of the two 39-byte blocks.
        for (i in 0 until maxOf(g1d, g2d)) for (b in blocks) if (i < b.size) out.add(b[i])
        for (i in 0 until ec) for (e in ecs) out.add(e[i])
        return out.toIntArray()
    }

    // ---- 행렬 ----
    private fun skeleton(v: Int): Array<Array<Boolean?>> {
        val size = 17 + 4 * v
        // null marks a free data module; every non-null cell is a function pattern or a reserved
        // area that place skips.
        val m = Array(size) { Array<Boolean?>(size) { null } }
        fun finder(r0: Int, c0: Int) {
            for (dr in -1..7) for (dc in -1..7) {
                val r = r0 + dr; val c = c0 + dc
                // The finder loop includes the separator ring (-1 and 7), which is cut off at the
                // grid edge.
                if (r !in 0 until size || c !in 0 until size) continue
                m[r][c] = (dr in 0..6 && (dc == 0 || dc == 6)) || (dc in 0..6 && (dr == 0 || dr == 6)) ||
                    (dr in 2..4 && dc in 2..4)
            }
        }
        finder(0, 0); finder(0, size - 7); finder(size - 7, 0)
        // Timing patterns run along row 6 and column 6 between the finders, dark on even indices.
        for (i in 8 until size - 8) { m[6][i] = i % 2 == 0; m[i][6] = i % 2 == 0 }
        for (r in ALIGNMENT.getValue(v)) for (c in ALIGNMENT.getValue(v)) {
            // Alignment centres that would overlap a finder corner are skipped; the other centres
            // draw a 5×5 pattern with a light ring at distance 1.
            val corner = (r <= 8 && c <= 8) || (r <= 8 && c >= size - 9) || (r >= size - 9 && c <= 8)
            if (corner) continue
            for (dr in -2..2) for (dc in -2..2) m[r + dr][c + dc] = max(abs(dr), abs(dc)) != 1
        }
        m[size - 8][8] = true // 다크 모듈
        // Reserves the format areas as false so place leaves them alone; putFormat overwrites them
        // later.
        for (i in 0..8) { if (m[8][i] == null) m[8][i] = false; if (m[i][8] == null) m[i][8] = false }
        for (i in 0..7) { if (m[8][size - 1 - i] == null) m[8][size - 1 - i] = false
            if (m[size - 1 - i][8] == null) m[size - 1 - i][8] = false }
        // From version 7 on, the two 6×3 version blocks are reserved in the same way.
        if (v >= 7) for (r in 0..5) for (dc in 0..2) { m[r][size - 11 + dc] = false; m[size - 11 + dc][r] = false }
        return m
    }

    /**
     * Walks two-column strips from the right edge, alternating up and down, filling only cells
     * that are null in free, with bits taken from the most significant bit first.
     */
    private fun place(m: Array<Array<Boolean?>>, free: Array<Array<Boolean?>>, bits: IntArray) {
        val size = m.size
        var i = 0
        var col = size - 1
        var up = true
        while (col > 0) {
            // Column 6 is the vertical timing pattern, so the walk steps over it.
            if (col == 6) col--
            for (r in if (up) size - 1 downTo 0 else 0 until size) for (c in 0..1) {
                val cc = col - c
                if (free[r][cc] != null) continue
                // Cells left after the last codeword bit are set to false.
                m[r][cc] = if (i < bits.size * 8) (((bits[i shr 3] ushr (7 - (i and 7))) and 1) == 1) else false
                i++
            }
            up = !up; col -= 2
        }
    }

    /**
     * Reads bit i of the 15-bit format word, counting from the top bit.
     */
    private fun formatBit(fmt: Int, i: Int) = (fmt ushr (14 - i)) and 1 == 1

    /**
     * Writes both copies of the format word, one around the top-left finder and one split between
     * the bottom-left and top-right.
     */
    private fun putFormat(m: Array<Array<Boolean?>>, mask: Int) {
        val size = m.size
        val fmt = formatBits(mask)
        for (i in 0..5) m[8][i] = formatBit(fmt, i)
        m[8][7] = formatBit(fmt, 6); m[8][8] = formatBit(fmt, 7); m[7][8] = formatBit(fmt, 8)
        for (i in 9..14) m[14 - i][8] = formatBit(fmt, i)
        for (i in 0..6) m[size - 1 - i][8] = formatBit(fmt, i)
        for (i in 7..14) m[8][size - 15 + i] = formatBit(fmt, i)
        // Sets the dark module again after the format writes.
        m[size - 8][8] = true
    }

    /**
     * Appends a 10-bit BCH remainder to the mask bits and XORs the result with a fixed pattern;
     * the level-M indicator bits are zero, so only the mask is shifted in.
     */
    private fun formatBits(mask: Int): Int {
        val d = mask shl 10
        var rem = d
        // Polynomial division over GF(2): at each set bit from 14 down to 10, the generator is
        // shifted into place and XORed out.
        for (i in 14 downTo 10) if ((rem ushr i) and 1 == 1) rem = rem xor (0b10100110111 shl (i - 10))
        return (d or rem) xor 0x5412
    }

    /**
     * Versions below 7 have no version blocks; for the others, the 18 bits fill a 6×3 block and
     * its transpose, both written together.
     */
    private fun putVersion(m: Array<Array<Boolean?>>, v: Int) {
        if (v < 7) return
        val size = m.size
        val bits = versionBits(v)
        for (i in 0 until 18) {
            val bit = (bits ushr i) and 1 == 1
            m[i / 3][size - 11 + i % 3] = bit
            m[size - 11 + i % 3][i / 3] = bit
        }
    }

    private fun versionBits(v: Int): Int {
        var rem = v shl 12
        // Computes the 12-bit BCH remainder of the version, which goes below the 6 version bits to
        // make the 18-bit word.
        for (i in 17 downTo 12) if ((rem ushr i) and 1 == 1) rem = rem xor (0b1111100100101 shl (i - 12))
        return (v shl 12) or rem
    }

    // ---- 마스크 페널티 ----
    private fun penalty(m: Array<BooleanArray>): Int {
        // Adds up four penalties over the finished grid; make keeps the mask with the lowest
        // total.
        val n = m.size
        var score = 0
        // 같은 색 연속 5+
        for (r in 0 until n) {
            var run = 1
            // A run of five or more modules of the same colour scores its length minus 2, so five
            // adds 3; runs that reach the end of the row are counted after the loop.
            for (c in 1 until n) run = if (m[r][c] == m[r][c - 1]) run + 1 else { if (run >= 5) score += run - 2; 1 }
            if (run >= 5) score += run - 2
        }
        for (c in 0 until n) {
            var run = 1
            for (r in 1 until n) run = if (m[r][c] == m[r - 1][c]) run + 1 else { if (run >= 5) score += run - 2; 1 }
            if (run >= 5) score += run - 2
        }
        // 2x2 덩어리
        for (r in 0 until n - 1) for (c in 0 until n - 1)
            // Every 2×2 square of one colour adds 3, and overlapping squares are all counted.
            if (m[r][c] == m[r][c + 1] && m[r][c] == m[r + 1][c] && m[r][c] == m[r + 1][c + 1]) score += 3
        // 파인더형 패턴
        val finderFirst = booleanArrayOf(true, false, true, true, true, false, true, false, false, false, false)
        val finderLast = booleanArrayOf(false, false, false, false, true, false, true, true, true, false, true)
        // Slides an 11-module window along a line and adds 40 for each match with either
        // finder-like pattern.
        fun scan(get: (Int) -> Boolean) {
            for (i in 0..n - 11) {
                var a = true; var b = true
                for (k in 0 until 11) { if (get(i + k) != finderFirst[k]) a = false; if (get(i + k) != finderLast[k]) b = false }
                if (a) score += 40; if (b) score += 40
            }
        }
        for (r in 0 until n) scan { m[r][it] }
        for (c in 0 until n) scan { m[it][c] }
        // 흑백 비율
        val dark = (0 until n * n).count { m[it / n][it % n] }
        val pct = dark * 100.0 / (n * n)
        // Each whole 5% step away from half dark adds 10; for example, 58% dark gives 8/5 = 1,
        // which adds 10.
        score += (abs(pct - 50).toInt() / 5) * 10
        return score
    }

    /** QR 행렬. true = 검은 모듈. */
    fun make(text: String, force: Int? = null): Array<BooleanArray> {
        val v = version(text)
        // Throws IllegalArgumentException when the text does not fit even version 20.
        require(v > 0) { "글이 너무 깁니다" }
        val cws = codewords(text, v)
        val full = interleave(cws, v)
        val skel = skeleton(v)
        val n = skel.size
        var best: Array<BooleanArray>? = null
        var bestScore = Int.MAX_VALUE
        for (mask in 0..7) {
            if (force != null && mask != force) continue
            // Each mask starts from a fresh copy of the skeleton, so the placement and flips of
            // earlier masks do not carry over.
            val m = Array(n) { r -> skel[r].copyOf() }
            place(m, skel, full)
            // Only data cells, which are null in the skeleton, are flipped; the function patterns
            // stay as they are.
            for (r in 0 until n) for (c in 0 until n) if (skel[r][c] == null && MASKS[mask](r, c)) m[r][c] = m[r][c] != true
            putFormat(m, mask)
            putVersion(m, v)
            val grid = Array(n) { r -> BooleanArray(n) { c -> m[r][c] == true } }
            val s = penalty(grid)
            // The comparison is strict, so on a tie the mask with the lower number is kept; force
            // limits the search to that one mask.
            if (s < bestScore) { bestScore = s; best = grid }
        }
        return best!!
    }
}
