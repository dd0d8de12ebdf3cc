/*
 * Takes the new switch value and stores it straight into autoOpen, with no other effect.
 */
package com.garritec.room


// The auto-open switch → remember it.
internal class SettingsAutoOpen(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { activity.autoOpen = on }
}
