/*
 * Appends recording chunks to the buffer at recN and stores recRate, ignoring calls after recTok
 * changes.
 */
package com.garritec.room

class RecPcmGot(
    private val mine: Int,
    private val activity: MainActivity,
    private val pcm: ShortArray,
) : (ShortArray, Int) -> Unit {
    override fun invoke(buf: ShortArray, rate: Int) { // 녹음 조각
        if (mine != activity.recTok) return
        activity.recRate = rate
        // The copy is limited to the space left, so any overflow is dropped.
        val n = minOf(buf.size, pcm.size - activity.recN)
        if (n > 0) {
            System.arraycopy(buf, 0, pcm, activity.recN, n)
            activity.recN += n
        }
    }
}
