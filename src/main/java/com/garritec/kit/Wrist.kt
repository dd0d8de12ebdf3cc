package com.garritec.kit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * 손목 리모컨. 휴대폰 HUD 커넥터가 시계 단추를 방송(<앱 패키지>.WRIST, 덧붙임 "do")으로
 * 보내 오고, 앱은 지금 화면의 머리글과 한 줄을 <앱 패키지>.WRIST_SHOWN 방송으로 알린다.
 */
object Wrist {

    /** 커넥터가 보내는 명령. ASK는 지금 화면을 묻기만 한다. */
    enum class Do { OK, NEXT, PREV, HOLD, BACK, ASK }

    private const val EXTRA = "do"

    private fun action(ctx: Context) = "${ctx.packageName}.WRIST"
    private fun shownAction(ctx: Context) = "${ctx.packageName}.WRIST_SHOWN"

    /** 명령을 받기 시작한다. 돌려준 함수를 부르면 그만 받는다. */
    fun listen(ctx: Context, cb: (Do) -> Unit): () -> Unit {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val s = i.getStringExtra(EXTRA) ?: return
                Do.entries.firstOrNull { it.name.equals(s.trim(), ignoreCase = true) }?.let(cb)
            }
        }
        val f = IntentFilter(action(ctx))
        // 다른 앱(커넥터)이 보내므로 밖에 연다.
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(r, f, Context.RECEIVER_EXPORTED)
        else ctx.registerReceiver(r, f)
        return { try { ctx.unregisterReceiver(r) } catch (e: Throwable) { } }
    }

    /** 기록에 쓰는 이름. */
    fun word(d: Do): String = when (d) {
        Do.OK -> "톡"
        Do.NEXT -> "다음"
        Do.PREV -> "이전"
        Do.HOLD -> "톡톡"
        Do.BACK -> "뒤로"
        Do.ASK -> "물음"
    }

    /** 고르기 목록(choose)에서 고른 줄("▸ …")의 글. 없으면 빈 글. */
    fun picked(body: String): String =
        body.lineSequence().firstOrNull { it.startsWith("▸") }?.removePrefix("▸")?.trim() ?: ""

    /** 지금 화면을 커넥터에 알린다. */
    fun shown(ctx: Context, head: String, line: String) {
        try {
            ctx.sendBroadcast(Intent(shownAction(ctx)).putExtra("head", head).putExtra("line", line))
        } catch (e: Throwable) { }
    }
}
