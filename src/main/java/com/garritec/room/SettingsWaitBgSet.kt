/*
 * Writes the boolean it receives into waitBg, and SettingsWaitBgToggle hands it to settingsToggle
 * as the after-change action.
 */
package com.garritec.room


// The wait-in-background switch → remember it.
internal class SettingsWaitBgSet(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { activity.waitBg = on }
}
