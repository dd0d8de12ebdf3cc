package com.garritec.kit

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * 마이크에서 16비트 모노 PCM을 받는다. 읽기는 자기 스레드에서 돌고, 조각마다
 * 받은 샘플과 실제 표본율을 got(buf, rate)으로 넘긴다. stop() 뒤로는 넘기지 않는다.
 */
class Mic {
    /** 말소리에 맞는 소스를 앞에서부터. */
    val speechSources = listOf(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        MediaRecorder.AudioSource.MIC,
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        MediaRecorder.AudioSource.DEFAULT,
    )

    @Volatile private var rec: AudioRecord? = null     // 지금 읽는 것. 바뀌면 옛 스레드는 멈춘다

    /** stop()으로 멈췄으면 true. 처음부터 열지 못했으면 false. */
    @Volatile var stopped = false
        private set

    /**
     * source로 연다. rate가 안 되면 48k, 44.1k 순으로. 열었으면 true.
     * 예: 16k를 못 여는 폰은 48000으로 열고 got에 48000을 넘긴다.
     */
    fun start(source: Int = MediaRecorder.AudioSource.VOICE_RECOGNITION, rate: Int = 16000,
              on: (ShortArray, Int) -> Unit): Boolean {
        stop()
        stopped = false
        for (r in listOf(rate, 48000, 44100).distinct()) {
            val a = open(source, r) ?: continue
            rec = a
            val real = a.sampleRate
            val chunk = maxOf(2048, real / 8)      // 조각 하나 약 0.13초
            Thread({ pump(a, real, chunk, on) }, "kit-mic").start()
            return true
        }
        return false
    }

    /** 맞춰 둔 길(소스와 표본율)로 연다. */
    fun startWay(way: MicTune.Way, got: (ShortArray, Int) -> Unit): Boolean =
        start(way.source, way.rate, got)

    /** sources를 차례로 시도해 처음 열리는 것으로. 모두 안 되면 false. */
    fun startFrom(sources: List<Int>, got: (ShortArray, Int) -> Unit): Boolean =
        sources.any { start(it, on = got) }

    fun stop() {
        if (rec != null) stopped = true
        rec = null
    }

    private fun open(source: Int, rate: Int): AudioRecord? {
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return null
        var a: AudioRecord? = null
        return try {
            a = AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate))   // 적어도 0.5초 분량
            if (a.state != AudioRecord.STATE_INITIALIZED) { a.release(); return null }
            a.startRecording()
            if (a.recordingState != AudioRecord.RECORDSTATE_RECORDING) { a.release(); return null }
            a
        } catch (e: Exception) {       // 권한 없음, 다른 앱이 쓰는 중 등
            a?.release()
            null
        }
    }

    // 읽기 스레드. 읽기가 실패하거나 stop()되면 닫는다.
    private fun pump(a: AudioRecord, rate: Int, chunk: Int, got: (ShortArray, Int) -> Unit) {
        try {
            val buf = ShortArray(chunk)
            while (rec === a) {
                val n = a.read(buf, 0, chunk)
                if (n < 0) break
                if (n > 0 && rec === a) got(buf.copyOf(n), rate)
            }
        } finally {
            try { a.stop() } catch (e: Exception) {}
            a.release()
            if (rec === a) rec = null
        }
    }
}
