/*
 * A stand-in for the glasses' camera hardware, for runs and tests: Robolectric's ShadowCamera
 * whose takePicture hands over the JPEG that the run set (`next`), plus `frame` to feed a preview
 * frame (NV21) to the camera that last set a preview callback. Use with @Config(shadows = [FedCamera::class]).
 */
package com.garritec.room

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream

@Suppress("DEPRECATION")
@Implements(Camera::class)
class FedCamera : ShadowCamera() {
    @RealObject private lateinit var real: Camera

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        shutter?.onShutter()
        jpeg?.onPictureTaken(next, real)
    }

    @Implementation
    override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
        super.setPreviewCallback(cb)
        last = this
    }

    companion object {
        /** 다음 찍기가 내줄 JPEG. */
        @JvmStatic var next = ByteArray(0)
        private var last: FedCamera? = null

        /** 카메라 앞을 w×h의 회색 벽으로: 다음 찍기가 그 JPEG을 내준다. */
        @JvmStatic fun wall(w: Int, h: Int) {
            next = ByteArrayOutputStream().also {
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
                    .compress(Bitmap.CompressFormat.JPEG, 80, it)
            }.toByteArray()
        }

        /** 미리보기 한 장(NV21)을 흘려보낸다. */
        @JvmStatic fun frame(nv21: ByteArray) { last?.invokePreviewCallback(nv21) }
    }
}
