/*
 * Asks the activity to capture the next clip frame for token mine.
 */
package com.garritec.room

internal class ClipShotNext(
    private val activity: MainActivity,
    private val mine: Int,
) : () -> Unit {
    override fun invoke() { activity.clipShot(mine) }
}
