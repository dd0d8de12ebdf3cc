/*
 * Zero-argument action that only delegates to forget() on the activity.
 */
package com.garritec.room


// Forget the login.
internal class SettingsForget(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.forget() }
}
