/*
 * Identical to SettingsPanelReopen: it calls settings() with no argument and does nothing more.
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// Back to the settings panel.
internal class SettingsPanelReopenLater(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() = activity.settings()
}
