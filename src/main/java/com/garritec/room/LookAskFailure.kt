package com.garritec.room

/**
 * Passes a camera error message straight to the activity's camFail.
 */
internal class LookAskFailure(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(it: String) = activity.camFail(it)
}
