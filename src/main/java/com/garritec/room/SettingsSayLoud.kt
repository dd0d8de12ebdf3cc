/*
 * The argument is unused. The check is on aloud, so the sample depends on that field and not on
 * the switch value.
 */
package com.garritec.room


// After the switch, speak a sample line if reading aloud is on.
internal class SettingsSayLoud(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) { if (activity.aloud) activity.voice.say("이 목소리로 읽어 드릴게요.") }
}
