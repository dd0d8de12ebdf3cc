package com.garritec.kit

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 모은 PCM 조각 다루기: 세기와 WAV 파일. */
object Clip {
    /** 조각의 세기(RMS, 0~32768). 빈 조각은 0. */
    fun rms(buf: ShortArray): Double {
        if (buf.isEmpty()) return 0.0
        var sum = 0.0
        for (v in buf) sum += v.toDouble() * v
        return Math.sqrt(sum / buf.size)
    }

    /** pcm 앞의 n개 샘플을 16비트 모노 WAV로. 머리 44바이트 + 2n바이트. */
    fun wav(pcm: ShortArray, n: Int, rate: Int): ByteArray {
        val k = n.coerceIn(0, pcm.size)
        val data = k * 2
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)   // PCM, 모노
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16)    // 초당 바이트, 블록, 비트
        b.put("data".toByteArray()).putInt(data)
        for (i in 0 until k) b.putShort(pcm[i])
        return b.array()
    }
}
