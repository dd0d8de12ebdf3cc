/*
 * Zero-argument action that calls settings() with no argument to reopen the panel.
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// Back to the settings panel.
internal class SettingsPanelReopen(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() = activity.settings()
}
