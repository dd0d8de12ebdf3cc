/*
 * Builds QR matrices with Qr.make and decodes them with ZXing's Decoder to prove they are
 * readable. It checks the text round trip, error level M, a side of 17 + 4 × version, every mask 0
 * to 7, and that 666 characters gets version 0 and makes make throw IllegalArgumentException.
 */
package com.garritec.room

import com.google.zxing.DecodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import org.junit.Assert.assertEquals
import org.junit.Test

class QrTest {

    private fun read(m: Array<BooleanArray>): com.google.zxing.common.DecoderResult {
        val b = BitMatrix(m.size)
        // BitMatrix.set takes x then y, so column comes before row.
        for (r in m.indices) for (c in m.indices) if (m[r][c]) b.set(c, r)
        return Decoder().decode(b, mapOf(DecodeHintType.CHARACTER_SET to "UTF-8"))
    }

    @Test fun readerDecodesEveryVersionSpan() {
        // 1, 2, 두 묶음(8), 16비트 길이(10+), 20의 끝까지
        for (len in listOf(1, 20, 150, 300, 665)) {
            // The Hangul syllable takes three UTF-8 bytes, so the string's byte length equals len
            // and includes non-ASCII data.
            val text = if (len < 3) "x" else "한" + "x".repeat(len - 3)
            val m = Qr.make(text)
            assertEquals(17 + 4 * Qr.version(text), m.size)
            val got = read(m)
            assertEquals(text, got.text)
            assertEquals("M", got.ecLevel)
        }
        assertEquals(2, Qr.version("x".repeat(20)))
        assertEquals(0, Qr.version("x".repeat(666)))
    }

    @Test fun everyMaskReads() {
        for (mask in 0..7) assertEquals("mask $mask", "glim-$mask", read(Qr.make("glim-$mask", mask)).text)
    }

    @Test(expected = IllegalArgumentException::class)
    fun tooLongThrows() { Qr.make("x".repeat(666)) }
}
