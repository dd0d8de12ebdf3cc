/*
 * Handles a failed clip capture. With no frames yet, it abandons the clip, returns home and shows
 * the reason. Otherwise it ends the clip with the frames already taken.
 */
package com.garritec.room

internal class ClipShotError(
    private val mine: Int,
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(err: String) {
        if (mine != activity.clipTok || activity.stage != MainActivity.Stage.CLIP) return
        if (activity.clipFrames.isEmpty()) {
            activity.stopClip(false); activity.stage = MainActivity.Stage.HOME
            activity.why = err; activity.draw()
        } else activity.stopClip(true)
    }
}
