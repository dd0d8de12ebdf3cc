/*
 * Passed as the menu's cancel action and behaves like the keep pick, calling settings().
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// Menu cancelled → back to the settings panel.
internal class SettingsJasCancel(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() = activity.settings()
}
