/*
 * Handles a successful test photo during the check stage by recording its pixel size and elapsed
 * time, then closes the camera and finishes the check.
 */
package com.garritec.room

import android.graphics.BitmapFactory

internal class CamTestPhoto(
    private val mine: Int,
    private val activity: MainActivity,
    private val t0: Long,
) : (ByteArray) -> Unit {
    override fun invoke(jpeg: ByteArray) {
        if (mine == activity.turn && activity.stage == MainActivity.Stage.CHECK) {
            // inJustDecodeBounds reads only the image size into outWidth and outHeight without
            // building a bitmap.
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opt)
            // Elapsed milliseconds cut to tenths of a second: for example, 2345 ms gives 23 / 10.0
            // = 2.3.
            val dt = (System.currentTimeMillis() - t0).let { (it / 100) / 10.0 }
            activity.rowSet("✓ 카메라 ${opt.outWidth}×${opt.outHeight} · ${dt}초")
            activity.camClose()
            activity.checkDone()
        }
    }
}
