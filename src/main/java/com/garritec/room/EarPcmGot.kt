/*
 * Copies each mic chunk into the ear buffer at activity.earN and stores the rate, ignoring calls
 * once earTok changes.
 */
package com.garritec.room

class EarPcmGot(
    private val mine: Int,
    private val activity: MainActivity,
    private val pcm: ShortArray,
) : (ShortArray, Int) -> Unit {
    override fun invoke(buf: ShortArray, rate: Int) { // 마이크가 보내 준 PCM 조각
        if (mine != activity.earTok) return
        activity.earRate = rate // 실제 비율
        // n is limited to the room left, so when the buffer is full nothing more is copied.
        val n = minOf(buf.size, pcm.size - activity.earN)
        if (n > 0) {
            System.arraycopy(buf, 0, pcm, activity.earN, n)
            activity.earN += n
        }
    }
}
