/*
 * Starts a shot through activity.eye and hands it success and failure callbacks that carry the
 * same token, text and id.
 */
package com.garritec.room

class ShootAction(
    private val mine: Int,
    private val activity: MainActivity,
    private val text: String,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        // The call does nothing if the token is stale or the stage is no longer SHOT.
        if (mine != activity.turn || activity.stage != MainActivity.Stage.SHOT) return
        activity.why = ""
        activity.draw()
        activity.eye.shot(
            ShootPhoto(activity, mine, text, id),
            CamFail(activity),
        )
    }
}
