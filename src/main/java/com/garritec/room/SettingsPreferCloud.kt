/*
 * Passes the received value unchanged to voice.setPreferCloud and keeps no copy on the activity.
 */
package com.garritec.room


// The cloud-voice switch → hand it to the voice.
internal class SettingsPreferCloud(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(cloud: Boolean) { activity.voice.setPreferCloud(cloud) }
}
