package com.garritec.kit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * 말을 글로: 안경의 SpeechRecognizer. start(to)마다 한 번 듣고, 중간 글은 hearing,
 * 끝 글은 heard, 실패는 failed, 소리 크기(0~1)는 level로 넘긴다. 주 스레드에서 부른다.
 */
class Ears(private val ctx: Context) {

    /** 듣기 한 번의 소식을 받는 쪽. */
    interface To {
        fun level(v: Float)
        fun note(msg: String)
        fun hearing(said: String)
        fun heard(said: String)
        fun failed(reason: String)
    }

    private var sr: SpeechRecognizer? = null

    /** 이 기기에 받아 적기 서비스가 있는가. */
    val available: Boolean
        get() = SpeechRecognizer.isRecognitionAvailable(ctx)

    /** 하던 듣기를 거두고 새로 듣는다. */
    fun start(to: To) {
        stop()
        val r = try { SpeechRecognizer.createSpeechRecognizer(ctx) } catch (e: Exception) {
            to.failed("받아 적기를 열지 못함"); return
        }
        sr = r
        r.setRecognitionListener(Relay(r, to))
        r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.packageName))
    }

    fun stop() {
        val r = sr ?: return
        sr = null                            // 거둔 뒤의 소식은 Relay가 버린다
        r.destroy()
    }

    // 한 recognizer의 소식을 To로. 거둔 recognizer의 소식은 버리고, 끝이나 실패 뒤에는 닫는다.
    private inner class Relay(private val r: SpeechRecognizer, private val to: To) : RecognitionListener {
        private val mine get() = sr === r
        private fun done() { sr = null; r.destroy() }

        override fun onReadyForSpeech(params: Bundle?) { if (mine) to.note("말하세요") }
        override fun onBeginningOfSpeech() { if (mine) to.hearing("…") }
        // rmsdB는 대략 -2~10: 0~1로 편다.
        override fun onRmsChanged(rmsdB: Float) { if (mine) to.level(((rmsdB + 2f) / 12f).coerceIn(0f, 1f)) }
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() { if (mine) to.hearing("받아 적는 중…") }
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(partialResults: Bundle?) {
            val s = first(partialResults)
            if (mine && s.isNotBlank()) to.hearing(s)
        }

        override fun onResults(results: Bundle?) {
            if (!mine) return
            done()
            to.heard(first(results))
        }

        override fun onError(error: Int) {
            if (!mine) return
            done()
            // 말이 없던 경우는 실패가 아니라 빈 결과
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                to.heard("")
            } else to.failed(why(error))
        }
    }

    private fun first(b: Bundle?): String =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

    private fun why(error: Int) = when (error) {
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "네트워크 오류"
        SpeechRecognizer.ERROR_AUDIO -> "마이크 오류"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "마이크 권한 없음"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "받아 적기가 바쁨"
        SpeechRecognizer.ERROR_SERVER, SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "받아 적기 서버 오류"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "한국어를 받아 적지 못함"
        else -> "오류 $error"
    }
}
