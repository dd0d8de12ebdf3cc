/*
 * Same as SettingsPanelEight: a zero-argument action that calls settings(8).
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// Back to the settings panel at 8.
internal class SettingsPanelEightLater(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() { activity.settings(8) }
}
