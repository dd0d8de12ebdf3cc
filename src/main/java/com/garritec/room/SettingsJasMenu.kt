/*
 * Builds a two-pick menu through openMenu: the first pick runs SettingsJasKeep, the second, marked
 * tone 2, runs SettingsJasDrop, and cancelling runs SettingsJasCancel, so every path returns to
 * settings.
 */
package com.garritec.room


// Ask before dropping the JASYNQ link: keep it, or drop it.
internal class SettingsJasMenu(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openMenu(
        "JASYNQ 연결 끊기",
        listOf(
            MainActivity.Pick("아니요, 그대로 둡니다", action = SettingsJasKeep(activity)),
            MainActivity.Pick("예, 이 안경의 연결을 끊습니다", tone = 2, action = SettingsJasDrop(activity)),
        ),
        cancel = SettingsJasCancel(activity),
    )
}
