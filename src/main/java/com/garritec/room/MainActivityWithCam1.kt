/*
 * Passes a camera failure message straight to activity.camFail.
 */
package com.garritec.room

class MainActivityWithCam1(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        activity.camFail(p1)
    }
}
