/*
 * Shows a read error only while its read turn is current and the stage is READ, so errors from
 * older turns are dropped.
 */
package com.garritec.room

/** 실패 문구는 이 턴에 읽는 중일 때만 띄운다 */
class LookReadFailAction(
    private val mine: Int, private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(err: String) {
        if (mine == activity.readTurn && activity.stage == MainActivity.Stage.READ) {
            activity.why = err
            activity.draw()
        }
    }
}
