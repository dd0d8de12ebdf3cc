/*
 * Zero-argument action that calls settings() with no argument to reopen the panel.
 */
package com.garritec.room


// Back to the settings panel.
internal class SettingsPanelReopen(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.settings()
}
