/*
 * On resume, listening restarts only if still resumed and on the HOME stage.
 */
package com.garritec.room

/** 아직 앞에 있고 홈 단계라면 다시 듣기 시작한다 */
class OnResumeAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (activity.resumedNow && activity.stage == MainActivity.Stage.HOME) activity.listen()
    }
}
