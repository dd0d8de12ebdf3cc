/*
 * A no-argument callback that only reopens the box through activity.showBox.
 */
package com.garritec.room

class BoxReopen(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.showBox()
    }
}
