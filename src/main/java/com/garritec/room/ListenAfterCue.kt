/*
 * Starts hearing for session mine, unless a newer listening session has begun.
 */
package com.garritec.room

internal class ListenAfterCue(
    private val mine: Int,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (mine == activity.lt) activity.hear(mine)
    }
}
