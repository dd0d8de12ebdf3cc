/*
 * Passed as the menu's cancel action and behaves like the keep pick, calling settings().
 */
package com.garritec.room


// Menu cancelled → back to the settings panel.
internal class SettingsJasCancel(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.settings()
}
