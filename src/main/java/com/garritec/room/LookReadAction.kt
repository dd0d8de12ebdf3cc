/*
 * For the current read turn, clears the message and starts watching frames, asking pace for each
 * frame whether to read one now.
 */
package com.garritec.room

/** 읽는 중이면 프레임을 지켜보다가 pace가 허락할 때 한 장 읽는다 */
class LookReadAction(
    private val mine: Int, private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (mine == activity.readTurn && activity.stage == MainActivity.Stage.READ) {
            activity.why = ""
            activity.draw()
            // 찍을지는 프레임 지문(sig)과 시각으로 pace가 가른다.
            activity.eye.watch { f ->
                if (mine != activity.readTurn) return@watch
                if (activity.pace.frame(f.sig, System.currentTimeMillis()))
                    // The read itself is handed to ui.post rather than run inside the watch
                    // callback.
                    activity.ui.post { activity.readShot(mine) }
            }
        }
    }
}
