/*
 * Takes one shot only if its turn is still current and the stage is SHOT; a stale turn does
 * nothing.
 */
package com.garritec.room

/** 찍기 단계일 때만 문구를 비우고 한 장 찍는다 */
class LookAskAction(
    private val mine: Int, private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (mine == activity.turn && activity.stage == MainActivity.Stage.SHOT) {
            activity.why = ""
            activity.draw()
            activity.eye.shot(LookAskPhoto(mine, activity), CamFail(activity))
        }
    }
}
