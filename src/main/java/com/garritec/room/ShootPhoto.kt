/*
 * Drops the result when mine no longer equals turn, so a stale photo cannot attach to a newer
 * question; otherwise it sends text with a data URL and the id suffixed with p, so "a1" becomes
 * "a1p".
 */
package com.garritec.room


// The photo is in: play the shutter and send the question with it.
internal class ShootPhoto(private val activity: MainActivity, private val mine: Int, private val text: String, private val id: String) : (ByteArray) -> Unit {
    override fun invoke(jpeg: ByteArray) {
        if (mine != activity.turn) return
        activity.cue.shutter()
        activity.ask(text, activity.dataUrl(jpeg), id + "p")
    }
}
