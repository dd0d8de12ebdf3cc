/*
 * Takes the new switch value and stores it straight into autoOpen, with no other effect.
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// The auto-open switch → remember it.
internal class SettingsAutoOpen(private val activity: MainActivity) : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(on: Boolean) { activity.autoOpen = on }
}
