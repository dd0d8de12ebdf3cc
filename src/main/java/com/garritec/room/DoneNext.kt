/*
 * After an answer, shows queued box content first, or else reopens listening when follow is on and
 * nothing is pending.
 */
package com.garritec.room

internal class DoneNext(
    private val mine: Int,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Skipped when a newer turn began, the stage left ANSWER, or the activity isn't resumed.
        if (mine == activity.turn && activity.stage == MainActivity.Stage.ANSWER && activity.resumedNow) {
            if (activity.boxQ.isNotEmpty()) activity.showBox()
            else if (activity.follow && activity.pending == null) activity.listen(true)
        }
    }
}
