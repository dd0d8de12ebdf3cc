/*
 * Stores one captured clip frame as a JPEG data URL, shrunk through small, and then either
 * schedules the next capture or ends the clip.
 */
package com.garritec.room

import android.util.Base64

internal class ClipShotFrame(
    private val mine: Int,
    private val activity: MainActivity,
    private val t0: Long,
) : (ByteArray) -> Unit {
    override fun invoke(jpeg: ByteArray) {
        // Frames from an older clip, or frames arriving after the clip stage has ended, are
        // dropped.
        if (mine != activity.clipTok || activity.stage != MainActivity.Stage.CLIP) return
        activity.clipFrames.add("data:image/jpeg;base64," +
            Base64.encodeToString(activity.small(jpeg, Talk.CLIP_SIDE, 70, true), Base64.NO_WRAP))
        activity.clipLeft--; activity.draw()
        // Capture stops when clipLeft reaches zero or eight frames are stored. The delay is
        // clamped, so a frame that took 300 ms waits 700 ms and one that took 1500 ms waits 0.
        if (activity.clipLeft > 0 && activity.clipFrames.size < Talk.CLIP_MAX) {
            // next frame roughly one second after this one was requested
            activity.later((1000 - (System.currentTimeMillis() - t0)).coerceIn(0, 1000),
                ClipShotNext(activity, mine))
        } else activity.stopClip(true)
    }
}
