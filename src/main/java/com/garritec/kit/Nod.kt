package com.garritec.kit

import kotlin.math.abs

/**
 * 고개 손짓. 고개를 숙였다가 곧 돌아오면 YES(끄덕임), 옆으로 돌렸다가 돌아오면 NO(젓기).
 * Head가 센서에서 읽은 숙임·돌림 각도(도)를 feed로 넘긴다.
 */
object Nod {

    enum class Sign { YES, NO }

    /** 알아들은 고개 손짓을 받는다. 센서 스레드에서 불릴 수 있다. */
    @Volatile var onSign: ((Sign) -> Unit)? = null

    private const val DIP = 12f        // 이만큼 숙이면 끄덕임 시작
    private const val SWING = 15f      // 이만큼 돌리면 젓기 시작
    private const val BACK = 5f        // 처음 자리에서 이만큼 안으로 돌아오면 끝
    private const val MAX_MS = 1200L   // 이보다 오래 걸리면 손짓이 아니다
    private const val QUIET_MS = 300L  // 손짓 뒤 잠깐 쉰다
    private const val LEVEL = 60f      // 이보다 위·아래를 보면 방위가 흔들려 젓기를 보지 않는다

    private var basePitch = Float.NaN
    private var baseYaw = 0f
    private var going: Sign? = null
    private var since = 0L
    private var quietUntil = 0L
    private var last = 0L

    /** 처음부터 다시 본다(센서를 새로 들을 때). */
    @Synchronized
    internal fun reset() { basePitch = Float.NaN; going = null; quietUntil = 0L }

    @Synchronized
    internal fun feed(pitch: Float, yaw: Float, t: Long) {
        // 처음이거나 오래 끊겼다 오면 지금 자세가 기준이다.
        val gap = t - last
        last = t
        if (basePitch.isNaN() || gap !in 0..MAX_MS) { going = null; rebase(pitch, yaw); return }
        val dp = pitch - basePitch
        val dy = turn(yaw - baseYaw)
        val g = going
        if (g == null) {
            when {
                t < quietUntil -> rebase(pitch, yaw)
                dp < -DIP -> { going = Sign.YES; since = t }
                abs(pitch) < LEVEL && abs(dy) > SWING -> { going = Sign.NO; since = t }
                // 천천히 움직이는 것은 기준이 따라간다.
                else -> { basePitch += dp * 0.1f; baseYaw = turn(baseYaw + dy * 0.1f) }
            }
            return
        }
        if (t - since > MAX_MS) { going = null; rebase(pitch, yaw); return }
        val back = if (g == Sign.YES) abs(dp) < BACK else abs(dy) < BACK
        if (back) {
            going = null
            rebase(pitch, yaw)
            quietUntil = t + QUIET_MS
            onSign?.invoke(g)
        }
    }

    private fun rebase(pitch: Float, yaw: Float) { basePitch = pitch; baseYaw = yaw }

    // -180..180도로
    private fun turn(d: Float): Float = ((d % 360f) + 540f) % 360f - 180f
}
