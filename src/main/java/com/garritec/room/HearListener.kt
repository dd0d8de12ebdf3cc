/*
 * Turns speech-recognition callbacks for one listening session into screen state and asks. Each
 * callback compares mine with activity.lt, so events from a superseded session are ignored. A
 * quiet session (following) switches to the full hearing stage on its first partial text. A final
 * result goes to a context template, to plain speech with an optional photo, to a photo alone, or
 * back home.
 */
package com.garritec.room

import com.garritec.kit.Ears

class HearListener(
    private val mine: Int,
    private val activity: MainActivity,
) : Ears.To {
    override fun level(v: Float) {
        if (mine == activity.lt) activity.face.level = v
    }

    override fun note(msg: String) {
        if (mine != activity.lt || activity.following) return
        activity.note("info", "듣기: $msg")
    }

    override fun hearing(said: String) {
        if (mine != activity.lt) return
        if (activity.following) {
            activity.following = false
            activity.voice.hush()
            activity.stage = MainActivity.Stage.HEAR
            activity.heard = ""; activity.why = ""
        }
        // A partial consisting only of the ellipsis changes nothing, and the single status phrase
        // is shown as the reason instead of as heard text.
        when (said) {
            "…" -> Unit
            "받아 적는 중…" -> activity.why = said
            else -> activity.heard = said
        }
        if (!activity.busy) activity.draw()
    }

    override fun heard(said: String) {
        if (mine != activity.lt) return
        val resumed = activity.following
        activity.following = false
        // The photo and template are taken and cleared here, so each one feeds only this single
        // result.
        val snap = activity.look; activity.look = null
        val tmpl = activity.earCtx; activity.earCtx = null
        // A template wins over everything else: its {Q} placeholder gets the speech, or a default
        // question when nothing was said.
        if (tmpl != null) {
            activity.cue.got()
            val q = said.trim().ifEmpty { Talk.EAR_DEFAULT }
            activity.ask(tmpl.replace("{Q}", q))
        } else if (said.isNotBlank()) {
            activity.cue.got()
            activity.ask(said.trim(), snap)
        } else if (snap != null) {
            activity.cue.got()
            activity.ask(Talk.LOOK_DEFAULT, snap)
        } else if (resumed) {
            activity.draw()
        } else {
            activity.cue.oops()
            activity.stage = MainActivity.Stage.HOME
            activity.why = "들린 말이 없습니다. 톡 두드리고 다시 말해 주세요"
            activity.draw()
            activity.showBox()
        }
    }

    override fun failed(reason: String) {
        if (mine != activity.lt) return
        val resumed = activity.following
        activity.following = false
        // Clears the photo and template so a later result cannot pick them up.
        activity.look = null; activity.earCtx = null
        activity.note("error", "듣기 실패: $reason")
        // A quiet session fails silently apart from the note, while a normal one returns home with
        // the reason.
        if (resumed) { activity.draw(); return }
        activity.cue.oops()
        activity.stage = MainActivity.Stage.HOME
        activity.why = (reason.ifBlank { "잘 듣지 못했습니다" }) + " · 톡: 다시"
        activity.draw()
    }
}
