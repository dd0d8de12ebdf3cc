/*
 * Takes the test photo and hands the same turn token and start time to both the success handler
 * and the failure handler.
 */
package com.garritec.room

internal class CamTestShot(
    private val mine: Int,
    private val activity: MainActivity,
    private val t0: Long,
) : () -> Unit {
    override fun invoke() {
        if (mine == activity.turn && activity.stage == MainActivity.Stage.CHECK)
            activity.eye.shot(CamTestPhoto(mine, activity, t0), CamTestShotFail(mine, activity))
    }
}
