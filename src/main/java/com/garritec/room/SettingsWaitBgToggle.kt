/*
 * Runs with the notification permission result. When it is granted, it passes the key "waitBg",
 * the current waitBg and SettingsWaitBgSet to settingsToggle; otherwise it sets why and redraws.
 */
package com.garritec.room


// Notifications allowed → flip the wait-in-background switch; otherwise say why they are needed.
internal class SettingsWaitBgToggle(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) = if (granted) activity.settingsToggle("waitBg", activity.waitBg, SettingsWaitBgSet(activity)) else {
        activity.why = "알림을 허용해야 닫혀 있을 때 부탁을 알릴 수 있습니다"; activity.draw()
    }
}
