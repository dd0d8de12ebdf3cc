/*
 * Stores the switch value in follow and takes no other action or redraw.
 */
package com.garritec.room


// The follow switch → remember it.
internal class SettingsFollow(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { activity.follow = on }
}
