/*
 * Deferred step that asks for the next frame, keeping the recording token mine.
 */
package com.garritec.room


// Take the next movie frame.
internal class RecShotNext(private val activity: MainActivity, private val mine: Int) : () -> Unit {
    override fun invoke() {
        activity.recShot(mine)
    }
}
