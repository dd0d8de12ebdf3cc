/*
 * Wraps openLivePoll for one fixed turn as a no-argument callback.
 */
package com.garritec.room

/** openLive의 poll을 같은 턴으로 다시 부른다 */
class OpenLivePollAction(
    private val mine: Int, private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.openLivePoll(mine)
}
