/*
 * Starts capturing a clip after the start cue: it allocates the sample buffer, opens the mic,
 * redraws, then calls clipShot with the same token.
 */
package com.garritec.room

import com.garritec.kit.Mic
import com.garritec.kit.MicTune

class ClipStartAction(
    private val mine: Int,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (mine != activity.clipTok || activity.stage != MainActivity.Stage.CLIP) return // 이미 취소·변신
        activity.why = ""
        activity.cue.listen() // 시작 신호음
        // Without record permission no mic is opened, but draw and clipShot still run.
        if (activity.has("android.permission.RECORD_AUDIO")) {
            // The buffer holds 160000 samples, and ClipPcmGot drops any chunk that goes past
            // that.
            activity.clipPcm = ShortArray(160000)
            val mic = Mic()
            activity.clipMic = mic
            val got = ClipPcmGot(mine, activity, activity.clipPcm)
            // 저장된 마이크 설정이 있으면 그것으로 연다
            val way = MicTune.saved(activity)
            if (way != null) mic.startWay(way, got) else mic.start(on = got)
        }
        activity.draw()
        activity.clipShot(mine)
    }
}
