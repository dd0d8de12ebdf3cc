/*
 * Drives Eye under Robolectric with the FedCamera shadow. The shot tests cover three cases:
 * returning the fed JPEG bytes unchanged, failing on an empty picture, and failing when no camera
 * is registered. The watch test checks that an NV21 preview frame is reduced to a 64-value luma
 * signature that stops arriving after close. Each test first registers camera 0 and resets the fed
 * JPEG to empty, so a test that feeds nothing takes the empty-picture path.
 */
package com.garritec.room

import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FedCamera::class])
class EyeTest {
    private val eye by lazy { Eye(RuntimeEnvironment.getApplication()) }
    private var got: ByteArray? = null
    private var fail: String? = null

    @Before fun cam() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        FedCamera.next = ByteArray(0)
    }

    private fun shoot() {
        eye.shot({ got = it }, { fail = it })
        // Callbacks may be posted to the main looper, so it is idled for a simulated second before
        // any assertion reads got or fail.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    @Test fun shotGivesTheJpeg() {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out)
        FedCamera.next = out.toByteArray()
        shoot()
        assertArrayEquals(out.toByteArray(), got)
        assertEquals(null, fail)
    }

    @Test fun emptyPictureFails() {
        shoot()
        assertEquals(null, got)
        assertEquals("사진이 비어 있습니다", fail)
    }

    @Test fun noCameraFails() {
        ShadowCamera.clearCameraInfo()
        shoot()
        assertEquals("카메라를 열지 못했습니다", fail)
    }

    @Test fun watchGivesGridLuma() {
        var sig: IntArray? = null
        eye.watch { sig = it.sig }
        // 640×480 미리보기: 위 절반 200, 아래 절반 40, 색 면은 128
        val w = 640; val h = 480
        // Bytes below w*h form the Y plane: the first half of its rows is 200 and the rest is 40.
        // Everything after w*h is chroma at 128. The expected list therefore has its first 32
        // cells from the top half and the last 32 from the bottom.
        val nv21 = ByteArray(w * h * 3 / 2) { i -> (if (i >= w * h) 128 else if (i < w * h / 2) 200 else 40).toByte() }
        FedCamera.frame(nv21)
        assertEquals(64, sig!!.size)
        assertEquals(List(32) { 200 } + List(32) { 40 }, sig!!.toList())
        // After close the same frame must no longer reach the watch callback, which is why sig is
        // reset before feeding it again.
        eye.close()
        sig = null
        FedCamera.frame(nv21)
        assertEquals(null, sig)
    }
}
