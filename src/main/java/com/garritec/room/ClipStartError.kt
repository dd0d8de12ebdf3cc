/*
 * Failure callback for starting a clip: if it is still current and in CLIP, it returns home and
 * shows err.
 */
package com.garritec.room

class ClipStartError(
    private val mine: Int,
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(err: String) { // 실패 메시지
        if (mine != activity.clipTok || activity.stage != MainActivity.Stage.CLIP) return
        activity.stage = MainActivity.Stage.HOME
        activity.why = err
        activity.draw()
    }
}
