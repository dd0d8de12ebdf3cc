/*
 * Plays cue.ok() only for true; switching off gives no sound.
 */
package com.garritec.room


// Turned on → play the ok cue as a sample.
internal class SettingsCueOk(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { if (on) activity.cue.ok() }
}
