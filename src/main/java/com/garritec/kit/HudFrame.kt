package com.garritec.kit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.view.View
import android.widget.TextView

/**
 * LensActivity 화면 뒤의 테두리: 모서리, 머리글(head), 아래 단추 줄(foot), 본문 양옆 레일.
 * hot이면 경고 색, working이면 머리 구분선 위로 막대가 훑는다.
 */
class HudFrame(ctx: Context) : View(ctx), Hud.Live {

    var head = ""
    var foot = ""
        set(v) {
            if (field == v) return
            field = v
            tell()
        }
    var hot = false
    var working = false
        set(v) {
            if (field == v) return
            field = v
            invalidate()
        }

    /** 본문이 비켜야 할 위·아래 여백(px): 시스템 바 여백에 머리 띠와 단추 줄 높이를 더한 것. */
    var onInsets: (Int, Int) -> Unit = { _, _ -> }

    private var body: TextView? = null
    private var sysTop = 0
    private var sysBottom = 0
    private var told = -1 to -1
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val dockP = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val tech = Hud.tech(ctx)
    private val born = System.currentTimeMillis()
    private val loc = IntArray(2)
    private val bodyLoc = IntArray(2)
    private val tick = Runnable { invalidate() }

    init {
        setOnApplyWindowInsetsListener { _, ins ->
            @Suppress("DEPRECATION")
            sysTop = ins.systemWindowInsetTop
            @Suppress("DEPRECATION")
            sysBottom = ins.systemWindowInsetBottom
            tell()
            ins
        }
    }

    /** 본문 글줄을 따라 레일을 긋고, 글이 넘치면 아래에 더 있음 표시를 한다. */
    fun track(v: TextView) {
        body = v
        v.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> invalidate() }
    }

    override fun kick() = invalidate()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Hud.Status.update(context, true)
        Hud.Touch.watch(this)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // 배치 중에 패딩을 바꾸지 않도록 다음 차례에 알린다
        post { tell() }
    }

    private fun inner() = height - sysTop - sysBottom

    private fun tell() {
        if (width <= 0 || inner() <= 0) return
        val u = Hud.unit(width, inner())
        val d = Hud.dock(width, inner(), u, foot, 1f, dockP)
        val now = sysTop + Hud.topH(u).toInt() to sysBottom + (inner() - d.contentBottom).toInt()
        if (now == told) return
        told = now
        onInsets(now.first, now.second)
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val w = width.toFloat()
        val h = inner().toFloat()
        if (w <= 0f || h <= 0f) return
        Hud.Status.update(context)
        val u = Hud.unit(width, inner())
        val now = System.currentTimeMillis()
        val t = (now % 3_600_000) / 1000f
        val age = (now - born).toFloat()
        c.save()
        c.translate(0f, sysTop.toFloat())
        Hud.frameTop(c, w, h, u, head, hot, working, t, Hud.ease(age / 600f), -1f, p, tp, tech, -1f)
        val d = Hud.dock(width, inner(), u, foot, 1f, dockP)
        Hud.drawDock(c, w, u, d, hot, t, Hud.ease((age - 150) / 500f), p, dockP)

        // 레일은 본문 글줄의 위아래를 따른다
        var top = Hud.topH(u)
        var bottom = d.contentBottom
        val b = body
        if (b != null && b.visibility == VISIBLE && b.isAttachedToWindow && b.height > 0) {
            getLocationInWindow(loc); b.getLocationInWindow(bodyLoc)
            top = (bodyLoc[1] - loc[1] - sysTop).toFloat()
            bottom = top + b.height
        }
        Hud.rails(c, w, u, top, bottom, p)
        val lay = b?.layout
        if (b != null && lay != null && b.visibility == VISIBLE &&
            lay.height > b.height - b.totalPaddingTop - b.totalPaddingBottom + b.scrollY) {
            // 아래로 더 있음: 오른쪽 레일 끝의 꺾쇠
            val x = w - 10f * u
            p.style = Paint.Style.STROKE; p.strokeWidth = maxOf(1.5f, 2f * u); p.color = Hud.g(220)
            c.drawLine(x - 8f * u, bottom - 6f * u, x - 4f * u, bottom - 2f * u, p)
            c.drawLine(x - 4f * u, bottom - 2f * u, x, bottom - 6f * u, p)
        }
        c.restore()

        // 움직이는 것이 있으면 곧, 아니면 다음 분(시계)에 다시 그린다
        removeCallbacks(tick)
        val moving = age < 700f || working || Hud.Touch.busy(now)
        postDelayed(tick, if (moving) 33L else 60_000L - now % 60_000L)
    }
}
