/*
 * Ignored once mine differs from recTok or the stage has left REC, so a late error cannot end a
 * newer recording.
 */
package com.garritec.room


// Couldn't grab a frame: if some frames are in, stop and keep them; if none, drop the recording.
internal class RecShotError(private val activity: MainActivity, private val mine: Int) : (String) -> Unit {
    override fun invoke(err: String) {
        if (mine != activity.recTok || activity.stage != MainActivity.Stage.REC) return
        if (activity.recFrames.isEmpty()) {
            activity.stopRec(false)
            // After stopRec runs, set BOX and show the error with a retry hint.
            activity.stage = MainActivity.Stage.BOX; activity.why = "$err · 톡: 다시"; activity.draw()
        } else activity.stopRec(true)
    }
}
