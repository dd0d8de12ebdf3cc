/*
 * Calls voice.hush() only on a false value; switching on leaves the voice untouched.
 */
package com.garritec.room


// Turning voice off → hush it at once.
internal class SettingsHushVoice(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { if (!on) activity.voice.hush() }
}
