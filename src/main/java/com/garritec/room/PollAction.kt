/*
 * Calls poll with its pair and until value only while its turn is current.
 */
package com.garritec.room

class PollAction(
    private val mine: Int, private val activity: MainActivity,
    private val p: Talk.Pair, private val until: Long,
) : () -> Unit {
    override fun invoke() { if (mine == activity.turn) activity.poll(p, until, mine) }
}
