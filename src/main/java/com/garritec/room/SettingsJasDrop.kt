/*
 * jasForget(false) runs first and settings() second; why is set and drawn after the panel reopens,
 * so the notice is the last thing written.
 */
package com.garritec.room


// Drop the JASYNQ link, go back to the settings panel and say it is done.
internal class SettingsJasDrop(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.jasForget(false); activity.settings()
        activity.why = "끊었습니다 · JASYNQ 연결 화면에서도 철회해 주세요"; activity.draw()
    }
}
