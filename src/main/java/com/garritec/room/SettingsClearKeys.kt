/*
 * The fields and the stored keep entries are blanked before setup() runs, so setup sees no key or
 * base.
 */
package com.garritec.room


// Clear the saved key and base, then run setup again.
internal class SettingsClearKeys(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.key = ""; activity.base = ""; activity.keep.edit().remove("key").remove("base").apply(); activity.setup() }
}
