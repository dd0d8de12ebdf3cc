/*
 * Writes a camera error row into the check list and ends the check, unless the turn or stage
 * changed in the meantime.
 */
package com.garritec.room

internal class CamTestRefused(
    private val mine: Int,
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(err: String) {
        if (mine == activity.turn && activity.stage == MainActivity.Stage.CHECK) {
            activity.rowSet("✗ 카메라: $err")
            activity.checkDone()
        }
    }
}
