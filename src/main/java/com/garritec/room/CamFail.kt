/*
 * Passes a camera failure message straight to activity.camFail.
 */
package com.garritec.room

class CamFail(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(err: String) {
        activity.camFail(err)
    }
}
