/*
 * Zero-argument action that only delegates to forget() on the activity.
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// Forget the login.
internal class SettingsForget(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() { activity.forget() }
}
