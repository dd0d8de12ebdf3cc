/*
 * Keeps a shot-stage photo as a data URL in look, plays the shutter cue, and starts listening so
 * that the spoken question is asked with it.
 */
package com.garritec.room

internal class LookAskPhoto(
    private val mine: Int,
    private val activity: MainActivity,
) : (ByteArray) -> Unit {
    override fun invoke(jpeg: ByteArray) {
        if (mine != activity.turn || activity.stage != MainActivity.Stage.SHOT) return
        activity.cue.shutter()
        activity.look = activity.dataUrl(jpeg)
        activity.listen()
    }
}
