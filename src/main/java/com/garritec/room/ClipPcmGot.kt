/*
 * Appends each mic chunk to the clip buffer at activity.clipN and keeps the latest rate while
 * clipTok still matches.
 */
package com.garritec.room

class ClipPcmGot(
    private val mine: Int,
    private val activity: MainActivity,
    private val pcm: ShortArray,
) : (ShortArray, Int) -> Unit {
    override fun invoke(buf: ShortArray, rate: Int) { // PCM 조각
        if (mine != activity.clipTok) return
        activity.clipRate = rate // 실제 비율
        // With 160000 slots and clipN at 159900, a 320-sample chunk copies only 100 samples.
        val n = minOf(buf.size, pcm.size - activity.clipN)
        if (n > 0) {
            System.arraycopy(buf, 0, pcm, activity.clipN, n)
            activity.clipN += n
        }
    }
}
