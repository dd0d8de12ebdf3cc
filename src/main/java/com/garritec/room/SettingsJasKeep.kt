/*
 * The menu's first pick, which changes nothing and only calls settings() to reopen the panel.
 */
package com.garritec.room


// Keep the JASYNQ link and go back to the settings panel.
internal class SettingsJasKeep(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.settings()
}
