/*
 * Reopens settings by calling settings(8), passing the number through as given.
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// Back to the settings panel at 8.
internal class SettingsPanelEight(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() { activity.settings(8) }
}
