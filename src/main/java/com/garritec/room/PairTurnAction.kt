/*
 * Calls pair only if its captured turn is still current.
 */
package com.garritec.room

class PairTurnAction(
    private val mine: Int, private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() { if (mine == activity.turn) activity.pair() }
}
