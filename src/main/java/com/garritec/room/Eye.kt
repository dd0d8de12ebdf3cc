package com.garritec.room

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * 안경 카메라 — 옛 Camera API로 한 장 찍기와 미리보기 지문.
 * 카메라는 메인 스레드에서 열어 콜백도 모두 메인 스레드로 온다. close 전까지 열어 둔다.
 */
@Suppress("DEPRECATION")
class Eye(@Suppress("UNUSED_PARAMETER") ctx: Context) {

    /** 미리보기 한 장의 밝기 지문 — GRID×GRID 칸의 평균 밝기(0..255). Look.Pace가 비교한다. */
    class Frame(val sig: IntArray)

    private val ui = Handler(Looper.getMainLooper())
    private var cam: Camera? = null
    private var tex: SurfaceTexture? = null
    private var w = 0
    private var h = 0
    private var onFrame: ((Frame) -> Unit)? = null
    private var taking = false

    /** close마다 늘어 닫힌 뒤 늦게 온 콜백을 버린다. */
    private var gen = 0

    private val preview = Camera.PreviewCallback { data, _ ->
        val f = onFrame
        // 크기가 맞지 않는 버퍼는 건너뛴다
        if (f != null && data != null && data.size >= w * h) f(Frame(sig(data, w, h)))
    }

    /** JPEG 한 장. 막 연 카메라는 밝기를 맞출 틈(WARM_MS)을 두고 찍는다. */
    fun shot(onJpeg: (ByteArray) -> Unit, onFail: (String) -> Unit) {
        if (taking) { onFail("이미 찍는 중입니다"); return }
        val fresh = cam == null
        val c = try { open() } catch (e: Exception) {
            Log.w("room", "카메라 열기", e); close(); onFail("카메라를 열지 못했습니다"); return
        }
        taking = true
        val my = gen
        ui.postDelayed({
            if (my == gen) try {
                c.takePicture(null, null) { data, _ ->
                    if (my != gen) return@takePicture
                    taking = false
                    // 찍고 나면 미리보기가 멈추니 다시 돌린다 (지켜보기 중이면 이어서)
                    try { c.startPreview(); if (onFrame != null) c.setPreviewCallback(preview) }
                    catch (e: RuntimeException) { Log.w("room", "미리보기 다시", e) }
                    if (data == null || data.isEmpty()) onFail("사진이 비어 있습니다") else onJpeg(data)
                }
            } catch (e: RuntimeException) {
                Log.w("room", "찍기", e); close(); onFail("사진을 찍지 못했습니다")
            }
        }, if (fresh) WARM_MS else 0L)
    }

    /** 미리보기 프레임마다 지문을 넘긴다. 다시 부르면 받는 쪽만 바뀐다. */
    fun watch(onFrame: (Frame) -> Unit) {
        this.onFrame = onFrame
        try { open().setPreviewCallback(preview) } catch (e: Exception) {
            // 실패를 알릴 길이 없어 기록만 남기고 닫는다
            Log.w("room", "카메라 지켜보기", e); close()
        }
    }

    fun close() {
        gen++
        taking = false
        onFrame = null
        cam?.let { c ->
            try { c.setPreviewCallback(null); c.stopPreview() } catch (e: RuntimeException) { }
            c.release()
        }
        cam = null
        tex?.release(); tex = null
    }

    private fun open(): Camera {
        cam?.let { return it }
        if (Camera.getNumberOfCameras() < 1) throw IllegalStateException("카메라 없음")
        val c = Camera.open(0)
        try {
            val p = c.parameters
            if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in p.supportedFocusModes.orEmpty()) {
                p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                c.parameters = p
            }
            w = p.previewSize.width; h = p.previewSize.height
            // 화면 없이 미리보기를 돌린다 — 미리보기가 돌아야 찍힌다
            val t = SurfaceTexture(0)
            tex = t
            c.setPreviewTexture(t)
            c.startPreview()
        } catch (e: Exception) {
            c.release(); tex?.release(); tex = null
            throw e
        }
        cam = c
        return c
    }

    companion object {
        const val GRID = 8
        private const val WARM_MS = 400L

        /** NV21 앞쪽 밝기(Y) 면을 칸으로 나눠 칸마다 평균 — 4픽셀 간격으로 본다. */
        fun sig(nv21: ByteArray, w: Int, h: Int): IntArray {
            val out = IntArray(GRID * GRID)
            for (gy in 0 until GRID) for (gx in 0 until GRID) {
                var s = 0L
                var n = 0
                for (y in gy * h / GRID until (gy + 1) * h / GRID step 4)
                    for (x in gx * w / GRID until (gx + 1) * w / GRID step 4) {
                        s += nv21[y * w + x].toInt() and 0xff; n++
                    }
                out[gy * GRID + gx] = if (n == 0) 0 else (s / n).toInt()
            }
            return out
        }
    }
}
