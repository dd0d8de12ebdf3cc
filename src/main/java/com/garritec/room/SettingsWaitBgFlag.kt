/*
 * Has the same body as SettingsWaitBgSet: copies the received boolean into waitBg with no other
 * effect.
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// The wait-in-background switch → remember it.
internal class SettingsWaitBgFlag(private val activity: MainActivity) : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(granted: Boolean) { activity.waitBg = granted }
}
