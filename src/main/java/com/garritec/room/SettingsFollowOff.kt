/*
 * Acts only when the value is false, so turning follow on does nothing here.
 */
package com.garritec.room


// Turning follow off → hush the ears.
internal class SettingsFollowOff(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { if (!on) activity.hushEars() }
}
