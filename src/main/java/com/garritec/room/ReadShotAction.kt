/*
 * Handles one captured JPEG in the read stage. It shrinks the image, posts it as a base64 data URL
 * to the read endpoint on a background thread, and applies the returned lines on the UI thread.
 * pace.done is called both when the shot is dropped early and when its reply arrives, even for a
 * stale turn.
 */
package com.garritec.room

import android.util.Base64

import com.garritec.kit.Json

class ReadShotAction(
    private val mine: Int, private val activity: MainActivity,
) : (ByteArray) -> Unit {
    override fun invoke(jpeg: ByteArray) {
        if (mine != activity.readTurn || activity.stage != MainActivity.Stage.READ) {
            activity.pace.done(); return
        }
        // The image passes through small with 1024 and 75 before encoding. NO_WRAP keeps line
        // breaks out of the data URL.
        val url = "data:image/jpeg;base64," +
            Base64.encodeToString(activity.small(jpeg, 1024, 75), Base64.NO_WRAP)
        val sentAt = System.currentTimeMillis()
        Thread({
            val (st, body) = activity.http("POST", activity.base + "/agent/read",
                Json.write(mapOf("image" to url, "to" to "ko")),
                activity.auth() + mapOf("Content-Type" to "application/json"))
            // Lines are parsed only for status 200; any other status takes the failure branch
            // below.
            val lines = if (st == 200) Look.lines(body) else null
            activity.ui.post {
                activity.pace.done()
                if (mine != activity.readTurn || activity.stage != MainActivity.Stage.READ) return@post
                // A 401 calls forget and skips the timing, line updates and redraw.
                if (st == 401) { activity.forget(); return@post }   // 토큰이 죽은 것
                // 요청에 걸린 시간을 남긴다.
                activity.readMs = System.currentTimeMillis() - sentAt
                // An empty result still updates readAt and clears the message but keeps the
                // earlier lines on screen.
                if (lines != null) {
                    // 빈 결과도 '본 것'으로 친다.
                    activity.readAt = System.currentTimeMillis()
                    activity.why = ""
                    if (lines.isNotEmpty()) {
                        activity.readLines = lines
                        activity.cue.got()
                    } else if (activity.readLines.isEmpty()) {
                        activity.readLines = emptyList()
                    }
                } else {
                    // Reuses the hear-failure text, swapping its transcribing wording for reading.
                    activity.why = Talk.hearFail(st, body).replace("받아 적", "읽")
                    // 실패 문구는 잠깐만 띄우고 지운다.
                    activity.later(2500) {
                        // Clears only if the same read turn is still in READ with a message
                        // showing, so a later turn or stage is left alone.
                        if (mine == activity.readTurn
                            && activity.stage == MainActivity.Stage.READ
                            && activity.why.isNotEmpty()) {
                            activity.why = ""; activity.draw()
                        }
                    }
                }
                activity.draw()
            }
        }, "room-read").start()
    }
}
