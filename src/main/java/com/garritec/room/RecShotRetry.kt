/*
 * Deferred step that asks for the next frame, keeping the recording token mine.
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// Take the next movie frame.
internal class RecShotRetry(private val activity: MainActivity, private val mine: Int) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        activity.recShot(mine)
    }
}
