/*
 * Writes a camera failure row for a test shot, closes the camera, and finishes the check, unless
 * the turn or stage has changed.
 */
package com.garritec.room

internal class CamTestShotFail(
    private val mine: Int,
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(err: String) {
        if (mine == activity.turn && activity.stage == MainActivity.Stage.CHECK) {
            activity.rowSet("✗ 카메라: $err")
            activity.camClose()
            activity.checkDone()
        }
    }
}
