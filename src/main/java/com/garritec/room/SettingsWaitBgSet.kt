/*
 * Writes the boolean it receives into waitBg, and SettingsWaitBgToggle hands it to settingsToggle
 * as the after-change action.
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// The wait-in-background switch → remember it.
internal class SettingsWaitBgSet(private val activity: MainActivity) : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(granted: Boolean) { activity.waitBg = granted }
}
