/*
 * Starts listening once the microphone permission result arrives. A quiet start only sets
 * following and reports no errors. A normal start enters the hearing stage, clears old text, and
 * may play a listening cue first.
 */
package com.garritec.room

internal class ListenStart(
    private val quiet: Boolean,
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (!granted) {
            if (!quiet) activity.fail("마이크 권한이 있어야 말할 수 있습니다")
            return
        }
        if (!activity.ears.available) {
            if (!quiet) activity.fail("이 안경에서는 받아 적기를 쓸 수 없습니다")
            return
        }
        // Stops any running recognizer, then increments lt so that callbacks from the older
        // session no longer match.
        activity.ears.stop()
        val my = ++activity.lt
        if (quiet) activity.following = true
        else {
            activity.following = false
            activity.stage = MainActivity.Stage.HEAR
            activity.heard = ""; activity.why = ""
        }
        activity.draw()
        // With the cue on, hearing begins only after listenMs through ListenAfterCue, which skips it
        // if another session started meanwhile.
        if (!quiet && activity.cue.on) {
            activity.cue.listen()
            activity.later(activity.cue.listenMs, ListenAfterCue(my, activity))
        } else activity.hear(my)
    }
}
