/*
 * Calls Wait.stop with the activity only for a false value; true is ignored here.
 */
package com.garritec.room


// Turning it off stops the background wait.
internal class SettingsWaitBgStop(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { if (!on) Wait.stop(activity) }
}
