/*
 * Stores the switch value in follow and takes no other action or redraw.
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// The follow switch → remember it.
internal class SettingsFollow(private val activity: MainActivity) : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(on: Boolean) { activity.follow = on }
}
