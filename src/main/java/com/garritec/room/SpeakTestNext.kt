/*
 * Settles one speech check: it writes the outcome to a row, then starts micTest for the same
 * token.
 */
package com.garritec.room

class SpeakTestNext(
    private val mine: Int,
    private val activity: MainActivity,
    private val t0: Long
) : (Boolean) -> Unit {
    private var settled = false

    override fun invoke(spoke: Boolean) {
        // Once settled is set, every later call returns early, so only the first answer is shown.
        if (settled || mine != activity.turn || activity.stage != MainActivity.Stage.CHECK) return
        settled = true
        // For example, d = 1234 is shown as 1.2초 (1234 / 100 = 12, then / 10.0).
        val d = System.currentTimeMillis() - t0
        // A true result at or under 900 ms is reported as no sound.
        activity.rowSet(
            if (spoke && d > 900) "✓ 말소리 (${activity.voice.where} 목소리) ${d / 100 / 10.0}초"
            else if (spoke) "✗ 말소리가 나지 않음 (${activity.voice.where})"
            else "✗ 말소리 응답 없음 (${activity.voice.where})"
        )
        activity.micTest(mine)
    }
}
