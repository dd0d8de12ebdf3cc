/*
 * Handles each recorded frame: ignores stale results, stores the JPEG shrunk by small(jpeg, 960,
 * 70, true) as unwrapped base64, decrements recLeft and redraws.
 */
package com.garritec.room

import android.util.Base64

// One more movie frame, resized small. When enough are in (or none are left), stop and keep them.
internal class RecShotFrame(private val activity: MainActivity, private val mine: Int, private val t0: Long) : (ByteArray) -> Unit {
    override fun invoke(jpeg: ByteArray) {
        if (mine != activity.recTok || activity.stage != MainActivity.Stage.REC) return        // recording ended meanwhile
        activity.recFrames.add(Base64.encodeToString(activity.small(jpeg, Talk.FRAME_SIDE, 70, true), Base64.NO_WRAP))
        // frames about 1s apart
        activity.recLeft--
        activity.draw()
        // Ends on whichever limit comes first: recLeft reaching 0 or 15 frames stored.
        if (activity.recLeft > 0 && activity.recFrames.size < Talk.FRAMES_MAX) {
            // Waits out the rest of one second since t0: 300 ms elapsed gives 700, and anything
            // over 1000 gives 0.
            val gap = (1000 - (System.currentTimeMillis() - t0)).coerceIn(0L, 1000L)
            activity.later(gap, RecShotNext(activity, mine))
        } else activity.stopRec(true)
    }
}
