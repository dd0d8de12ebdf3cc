/*
 * Reopens settings by calling settings(8), passing the number through as given.
 */
package com.garritec.room


// Back to the settings panel at 8.
internal class SettingsReopenAtClearKeys(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.settings(8) }
}
