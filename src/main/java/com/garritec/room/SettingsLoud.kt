/*
 * Copies the switch value into aloud, the same field that SettingsSayLoud checks.
 */
package com.garritec.room


// The speak-aloud switch → remember it.
internal class SettingsLoud(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { activity.aloud = on }
}
