/*
 * Passes the received value unchanged to voice.setPreferCloud and keeps no copy on the activity.
 */
package com.garritec.room

import kotlin.jvm.internal.Lambda

// The cloud-voice switch → hand it to the voice.
internal class SettingsPreferCloud(private val activity: MainActivity) : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(cloud: Boolean) { activity.voice.setPreferCloud(cloud) }
}
