/*
 * Re-sends an ask with the same text, image, id and frames and the attempt raised by one, dropped
 * if the activity's turn has moved on.
 */
package com.garritec.room

internal class AskRetry(
    private val mine: Int,
    private val activity: MainActivity,
    private val text: String,
    private val image: String?,
    private val id: String?,
    private val attempt: Int,
    private val frames: List<String>?,
) : () -> Unit {
    override fun invoke() {
        if (mine == activity.turn) {
            activity.ask(text, image, id, attempt + 1, frames)
        }
    }
}
