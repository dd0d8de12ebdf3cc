/*
 * Calls Wait.stop with the activity only for a false value; true is ignored here.
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// Turning it off stops the background wait.
internal class SettingsWaitBgStop(private val activity: MainActivity) : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(on: Boolean) { if (!on) Wait.stop(activity) }
}
