/*
 * Forwards the received value unchanged to cue.setOn; no field on the activity is set.
 */
package com.garritec.room


// The sound & haptics switch → hand it to the cue.
internal class SettingsCueOn(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { activity.cue.setOn(on) }
}
