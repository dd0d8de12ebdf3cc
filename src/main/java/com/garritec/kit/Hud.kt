/*
 * Draws the lens HUD onto a caller's Canvas, scaling every length by u from unit() and tinting
 * with g() or hot(). Each draw function rewrites the style, colour, stroke width and shadow of the
 * Paint and TextPaint it is given, so callers cannot expect paint state to survive a call. dock()
 * computes a layout that drawDock() then paints, and rails, chain and the core helpers fit between
 * topH and the dock's contentBottom. frameTop reads two shared holders: Status, which caches clock
 * and battery and fills only when update() runs, and Touch, which keeps press and gesture times
 * and asks watched screens to redraw.
 */
package com.garritec.kit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.BatteryManager
import android.text.TextPaint
import android.text.TextUtils
import android.view.HapticFeedbackConstants
import android.view.View
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 렌즈 HUD를 그리는 공용 도구. 모든 선과 글은 렌즈 초록(g)으로, 크기는 unit(u) 배수로 그린다.
 * u = 1은 640×480 화면이다.
 */
object Hud {

    // ──── 글꼴 ────
    val sans: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    val medium: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val bold: Typeface = Typeface.create("sans-serif", Typeface.BOLD)
    /**
     * Only a font that loads is cached, so after a failed load each call tries again and returns a
     * new monospace bold fallback.
     */
    private var techFace: Typeface? = null

    /** 숫자·라벨용 글꼴(Chakra Petch). 읽지 못하면 굵은 등폭 글꼴. */
    fun tech(ctx: Context): Typeface {
        techFace?.let { return it }
        return try {
            ctx.resources.getFont(R.font.chakra_petch).also { techFace = it }
        } catch (e: Exception) {
            Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
    }

    // ──── 크기와 색 ────
    /** 640×480을 1로 본 배율. 크기가 없으면 1. */
    fun unit(w: Int, h: Int): Float =
        if (w <= 0 || h <= 0) 1f else min(w / 640f, h / 480f)

    /**
     * Keeps the RGB of color and replaces the alpha byte, with a clamped to 0..255: a = 300 gives
     * 255 and a = -10 gives 0.
     */
    fun alpha(color: Int, a: Int): Int = (color and 0xFFFFFF) or (a.coerceIn(0, 255) shl 24)

    /** 렌즈 초록, 불투명도 a(0~255). */
    fun g(a: Int): Int = alpha(LensActivity.LENS, a)

    /**
     * Alarm colour, used for hazard, low battery and failed chain steps.
     */
    private fun hot(a: Int): Int = alpha(LensActivity.HOT, a)

    /** 0~1로 자른 뒤 끝이 느려지는 곡선(ease-out cubic). */
    fun ease(f: Float): Float {
        // The input is clamped first, so values below 0 give 0 and values above 1 give 1; f = 0.5
        // gives x = 0.5 and 1 - 0.125 = 0.875.
        val x = 1f - f.coerceIn(0f, 1f)
        return 1f - x * x * x
    }

    /** 머리 띠 높이. 본문은 이 아래에서 시작한다. */
    fun topH(u: Float): Float = 52f * u

    /** 단계 사슬 높이. */
    fun chainH(u: Float): Float = 48f * u

    /**
     * Side margin shared by the dock, the head band and the chain. The stroke is never thinner
     * than one pixel, even when u < 1.
     */
    private fun pad(u: Float) = 26f * u
    private fun stroke(u: Float) = max(1f, u)

    /**
     * The shadow takes the paint's current colour, so set the colour first and call noGlow after
     * drawing, or later strokes with the same paint glow too.
     */
    fun glow(p: Paint, r: Float) = p.setShadowLayer(r, 0f, 0f, p.color)

    fun noGlow(p: Paint) = p.clearShadowLayer()

    /**
     * Scratch rect and path reused by core, success, band and diamond, so these calls share them
     * rather than allocating on each frame.
     */
    private val box = RectF()
    private val path = Path()
    private val clockFmt = SimpleDateFormat("HH:mm", Locale.US)
    /**
     * Splits on a middle dot or a newline and swallows the spaces around it, so "a · b\nc" gives
     * a, b and c.
     */
    private val footSplit = Regex("\\s*[·\n]\\s*")

    enum class CoreMode { IDLE, LISTEN, THINK }

    /** 손짓 표시가 바뀌면 다시 그리도록 알림을 받는 화면. */
    interface Live { fun kick() }

    // ──── 아래 단추 줄(dock) ────
    /** 꼬리 글의 한 토막과 그 자리. */
    class Chip(val text: String, val box: RectF, val baseline: Float)

    /** top: 구분선 y, contentBottom: 본문이 끝나는 y. */
    class Dock(val top: Float, val contentBottom: Float, val size: Float, val chips: List<Chip>)

    /** 꼬리 글을 " · "마다 토막 내 아래에서 두 줄 안에 놓는다. 넘치면 글을 줄인다. */
    fun dock(w: Int, h: Int, u: Float, foot: String, scale: Float, paint: TextPaint): Dock {
        /**
         * Blank pieces are dropped, so an empty foot gives no chips and a top of h - 16u.
         */
        val parts = foot.split(footSplit).filter { it.isNotBlank() }
        val pad = pad(u)
        paint.typeface = sans
        /**
         * Starting size is 15u times scale, with scale capped at 1.2.
         */
        var size = 15f * u * min(scale, 1.2f)
        var rows: List<List<Pair<String, Float>>>
        /**
         * Shrinks by 12% per pass until the chips fit in two rows or the size is already below
         * 10u. For u = 1 the sizes run 15, 13.2, 11.6, 10.2 and 9.0, and the loop always stops at
         * 9.0.
         */
        while (true) {
            paint.textSize = size
            rows = wrap(parts, paint, w - 2 * pad, 7f * u, 10f * u)
            if (rows.size <= 2 || size < 10f * u) break
            size *= 0.88f
        }
        /**
         * Rows past the second are cut, so at the smallest size their chips are not shown.
         */
        rows = rows.take(2)
        /**
         * Rows end 16u above the bottom: with h = 480, u = 1, size 15 and two rows, rowH = 28.5
         * and top = 480 - 16 - 57 = 407.
         */
        val rowH = size * 1.9f
        val top = h - 16f * u - rows.size * rowH
        val chips = ArrayList<Chip>()
        for ((r, row) in rows.withIndex()) {
            var x = pad
            val y = top + 6f * u + r * rowH
            for ((text, cw) in row) {
                // The box covers the middle 76% of the row, and the baseline sits 0.36 of the text
                // size below the row middle to centre the glyphs. x advances by the 10u gap that
                // wrap also assumes.
                chips.add(Chip(text, RectF(x, y + rowH * 0.12f, x + cw, y + rowH * 0.88f), y + rowH * 0.5f + size * 0.36f))
                x += cw + 10f * u
            }
        }
        /**
         * contentBottom lies 8u above the separator, so body text stops short of it.
         */
        return Dock(top, top - 8f * u, size, chips)
    }

    // 토막을 폭에 맞춰 줄로 나눈다. 각 토막 폭에는 양옆 여백이 들어 있다.
    private fun wrap(parts: List<String>, paint: TextPaint, width: Float, inner: Float, gap: Float): List<List<Pair<String, Float>>> {
        // Greedy packing: pieces fill a row left to right, in order, until the next one would pass
        // width.
        val rows = ArrayList<ArrayList<Pair<String, Float>>>()
        var x = 0f
        for (s in parts) {
            val cw = paint.measureText(s) + 2 * inner
            // A new row starts only when the current one already holds a chip, so a piece wider
            // than width still gets placed, alone, on its own row.
            if (rows.isEmpty() || (x + cw > width && rows.last().isNotEmpty())) { rows.add(ArrayList()); x = 0f }
            rows.last().add(s to cw)
            x += cw + gap
        }
        return rows
    }

    /** 아래 구분선과 단추 토막. e는 나타나는 정도(0~1). 경고면 선이 노랗게 깜박인다. */
    fun drawDock(c: Canvas, w: Float, u: Float, dock: Dock, hazard: Boolean, t: Float, e: Float,
                 p: Paint, tp: TextPaint) {
        val pad = pad(u)
        p.clearShadowLayer()
        p.style = Paint.Style.STROKE; p.strokeWidth = stroke(u)
        // The hazard alpha swings 170 ± 80, from 90 to 250, with a period of 2π/6 in units of t.
        p.color = if (hazard) hot((170 + 80 * sin(t * 6f)).toInt()) else g(110)
        // The line opens from the centre outward, and e = 0.5 gives half its full span.
        val half = (w / 2f - pad) * e
        c.drawLine(w / 2f - half, dock.top, w / 2f + half, dock.top, p)
        // The end ticks appear only once the line has fully opened.
        if (e >= 1f) {
            c.drawLine(pad, dock.top - 4f * u, pad, dock.top + 4f * u, p)
            c.drawLine(w - pad, dock.top - 4f * u, w - pad, dock.top + 4f * u, p)
        }
        tp.clearShadowLayer(); tp.typeface = sans; tp.textSize = dock.size
        val a = e.coerceIn(0f, 1f)
        for (chip in dock.chips) {
            p.style = Paint.Style.STROKE; p.color = g((70 * a).toInt())
            c.drawRect(chip.box, p)
            val x = chip.box.left + 7f * u
            // "톡: 고르기"면 "톡:"을 밝게
            val k = chip.text.indexOf(':')
            // k > 0 leaves a text that starts with a colon whole. Otherwise the key, colon
            // included, is drawn brighter and the rest follows at its measured width.
            if (k > 0) {
                val key = chip.text.substring(0, k + 1)
                tp.color = g((255 * a).toInt())
                c.drawText(key, x, chip.baseline, tp)
                tp.color = g((185 * a).toInt())
                c.drawText(chip.text.substring(k + 1), x + tp.measureText(key), chip.baseline, tp)
            } else {
                tp.color = g((200 * a).toInt())
                c.drawText(chip.text, x, chip.baseline, tp)
            }
        }
    }

    // ──── 머리 띠 ────
    /**
     * 화면 모서리, 머리글, 머리 구분선, 시계·배터리, 손짓 표시를 그린다.
     * think: 구분선 위를 훑는 막대. sweep(0~1, 아니면 -1): 화면을 가로지르는 세로 스윕.
     * level(0~1, 아니면 -1): 머리글 옆 소리 크기.
     */
    fun frameTop(c: Canvas, w: Float, h: Float, u: Float, head: String, hazard: Boolean, think: Boolean,
                 t: Float, elapse: Float, sweep: Float, p: Paint, tp: TextPaint, tech: Typeface, level: Float) {
        val pad = pad(u)
        // The separator sits at 40u, and every text in the band uses a baseline of 28u.
        val lineY = 40f * u
        val e = elapse.coerceIn(0f, 1f)
        // Sampled once, so the hold bar and the gesture flash agree within one frame.
        val now = System.currentTimeMillis()
        p.clearShadowLayer(); tp.clearShadowLayer()
        p.style = Paint.Style.STROKE; p.strokeWidth = stroke(u)

        // 네 모서리
        val m = 10f * u; val arm = 18f * u * e
        p.color = if (hazard) hot(220) else g(150)
        c.drawLine(m, m, m + arm, m, p); c.drawLine(m, m, m, m + arm, p)
        c.drawLine(w - m, m, w - m - arm, m, p); c.drawLine(w - m, m, w - m, m + arm, p)
        c.drawLine(m, h - m, m + arm, h - m, p); c.drawLine(m, h - m, m, h - m - arm, p)
        c.drawLine(w - m, h - m, w - m - arm, h - m, p); c.drawLine(w - m, h - m, w - m, h - m - arm, p)

        // 구분선
        p.color = g(70)
        // Grows from left to right as elapse goes from 0 to 1.
        c.drawLine(pad, lineY, pad + (w - 2 * pad) * e, lineY, p)

        // 시계와 배터리 (오른쪽)
        tp.typeface = tech; tp.textSize = 13f * u; tp.letterSpacing = 0.06f; tp.color = g(170)
        // The text comes from Status's cached values, so the clock stays empty until Status.update
        // has run at least once.
        val st = Status.text()
        val stW = tp.measureText(st)
        val stX = w - pad - stW
        c.drawText(st, stX, 28f * u, tp)
        // left tracks the right edge of the space still free. Battery, level bars and headline are
        // placed leftward in that order, and the headline gets whatever remains.
        var left = stX - 12f * u
        if (Status.battery >= 0) {
            val bw = 16f * u; val bh = 8f * u; val by = 28f * u - bh
            val bx = left - bw
            p.style = Paint.Style.STROKE; p.color = g(150)
            c.drawRect(bx, by, bx + bw, by + bh, p)
            c.drawRect(bx + bw, by + bh * 0.3f, bx + bw + 2f * u, by + bh * 0.7f, p)
            p.style = Paint.Style.FILL
            p.color = if (Status.battery <= 15 && !Status.charging) hot(230) else g(190)
            // The fill is proportional to charge: at 50% with u = 1 it is (16 - 3) × 0.5 = 6.5 px
            // wide.
            c.drawRect(bx + 1.5f * u, by + 1.5f * u, bx + 1.5f * u + (bw - 3f * u) * Status.battery / 100f, by + bh - 1.5f * u, p)
            left = bx - 10f * u
        }

        // 소리 크기 막대
        if (level >= 0f) {
            val n = 10
            // Rounds to the nearest bar: level 0.34 gives 3.4 + 0.5 = 3.9, so 3 of 10 bars are
            // lit.
            val lit = (level.coerceIn(0f, 1f) * n + 0.5f).toInt()
            p.style = Paint.Style.FILL
            for (i in 0 until n) {
                val x = left - (n - i) * 4f * u
                // Bar heights rise linearly from 3u on the left to 14u on the right.
                val bh = 3f * u + 11f * u * i / (n - 1)
                p.color = if (i < lit) g(230) else g(50)
                c.drawRect(x, 28f * u - bh, x + 2.5f * u, 28f * u, p)
            }
            left -= n * 4f * u + 10f * u
        }

        // 머리글: 왼쪽부터 드러난다
        tp.textSize = 15f * u; tp.letterSpacing = 0.08f
        tp.color = if (hazard) hot(255) else g(235)
        // Floored at 0 so a crowded band gives an empty label rather than a negative width.
        val avail = max(0f, left - pad)
        val label = TextUtils.ellipsize(head, tp, avail, TextUtils.TruncateAt.END).toString()
        val labelW = tp.measureText(label)
        c.save()
        // The clip grows with e, revealing the label left to right, and the underline below it
        // grows to the same width.
        c.clipRect(0f, 0f, pad + labelW * e + 2f * u, lineY)
        c.drawText(label, pad, 28f * u, tp)
        c.restore()
        tp.letterSpacing = 0f
        p.style = Paint.Style.STROKE; p.strokeWidth = max(1.5f, 2f * u)
        p.color = if (hazard) hot((180 + 70 * sin(t * 6f)).toInt()) else g(200)
        c.drawLine(pad, lineY, pad + labelW * e, lineY, p)

        // 일하는 중: 구분선을 훑는 막대
        if (think) {
            val len = 40f * u
            // (t × 0.7) % 1 sends the bar across once every 1/0.7 ≈ 1.43 units of t.
            val x = pad + (w - 2 * pad - len) * ((t * 0.7f) % 1f)
            p.color = g(255); glow(p, 6f * u)
            c.drawLine(x, lineY, x + len, lineY, p)
            noGlow(p)
        }

        // 세로 스윕
        if (sweep in 0f..1f) {
            val x = w * sweep
            p.strokeWidth = stroke(u); p.color = g(22)
            c.drawLine(x, lineY, x, h - m, p)
            p.strokeWidth = max(1.5f, 2f * u); p.color = g(220)
            c.drawLine(x - 6f * u, lineY, x + 6f * u, lineY, p)
        }

        // 누르는 동안 길게 누르기까지 남은 정도
        val hold = Touch.holdFrac(now)
        if (hold >= 0f) {
            p.strokeWidth = max(1.5f, 2f * u); p.color = g(255)
            c.drawLine(pad, lineY + 3f * u, pad + (w - 2 * pad) * hold, lineY + 3f * u, p)
        }
        // 방금 알아들은 손짓
        val flash = Touch.shown(now)
        if (flash != null) {
            // Fades linearly: 210 ms into the 420 ms flash, a = 0.5 and the alpha is 127.
            val a = 1f - Touch.age(now) / Touch.FLASH_MS.toFloat()
            p.strokeWidth = stroke(u); p.color = g((255 * a).toInt())
            c.drawLine(pad, lineY, w - pad, lineY, p)
            tp.typeface = tech; tp.textSize = 11f * u; tp.letterSpacing = 0.2f; tp.color = g((255 * a).toInt())
            val tw = tp.measureText(flash.word)
            c.drawText(flash.word, w / 2f - tw / 2f, lineY + 12f * u, tp)
            tp.letterSpacing = 0f
        }
    }

    /** 본문 양옆의 눈금 세로선. */
    fun rails(c: Canvas, w: Float, u: Float, top: Float, bottom: Float, p: Paint) {
        // Ticks run every 24u down both sides, and every fourth one is 6u long instead of 3u. A
        // 100u span gives ticks at 0, 24, 48, 72 and 96, with the first and last long.
        if (bottom <= top || u <= 0f) return
        p.clearShadowLayer()
        p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 0.8f * u); p.color = g(45)
        val l = 10f * u; val r = w - 10f * u
        c.drawLine(l, top, l, bottom, p); c.drawLine(r, top, r, bottom, p)
        var y = top; var i = 0
        while (y <= bottom) {
            val k = if (i % 4 == 0) 6f * u else 3f * u
            c.drawLine(l, y, l + k, y, p); c.drawLine(r, y, r - k, y, p)
            y += 24f * u; i++
        }
    }

    /** 페이지 레일: of칸 중 at번째를 밝게. */
    fun rail(c: Canvas, x: Float, top: Float, bottom: Float, u: Float, at: Int, of: Int, p: Paint) {
        // Needs at least two cells. With of = 4 and a span of 0..200, seg = 50, dividers sit at
        // 50, 100 and 150, and at = 2 lights 101..149.
        if (of < 2 || bottom <= top) return
        p.clearShadowLayer()
        p.style = Paint.Style.STROKE; p.strokeWidth = stroke(u); p.color = g(55)
        c.drawLine(x, top, x, bottom, p)
        val seg = (bottom - top) / of
        p.style = Paint.Style.FILL; p.color = g(90)
        for (k in 1 until of) c.drawRect(x - 3f * u, top + seg * k - 0.5f * u, x - 1f * u, top + seg * k + 0.5f * u, p)
        val y0 = top + seg * at.coerceIn(0, of - 1)
        p.color = g(230)
        c.drawRect(x - 1.5f * u, y0 + 1f * u, x + 1.5f * u, y0 + seg - 1f * u, p)
    }

    /**
     * 여러 단계 흐름의 사슬. at까지는 끝난 단계, at은 지금 단계, bad(≥0)는 실패한 단계.
     * 마디 아래에 단계 이름을 쓴다.
     */
    fun chain(c: Canvas, left: Float, right: Float, top: Float, steps: List<String>, at: Int, bad: Int,
              u: Float, t: Float, p: Paint, tp: TextPaint) {
        val n = steps.size
        if (n == 0 || right <= left) return
        val cell = (right - left) / n
        val y = top + 14f * u
        val r = 5f * u
        p.clearShadowLayer(); tp.clearShadowLayer()
        p.strokeWidth = stroke(u)
        // Centre of cell i, since each step gets an equal cell.
        fun x(i: Int) = left + cell * (i + 0.5f)
        // 마디 사이 선
        for (i in 0 until n - 1) {
            p.style = Paint.Style.STROKE
            p.color = when {
                // Link i joins steps i and i+1. With bad = 2, the link into step 2 and every link
                // after it turn hot, while earlier links go by at.
                bad in 0..(i + 1) -> hot(140)
                i + 1 <= at -> g(200)
                else -> g(50)
            }
            c.drawLine(x(i) + r + 3f * u, y, x(i + 1) - r - 3f * u, y, p)
        }
        // 지금 단계로 가는 선 위를 움직이는 점
        if (bad < 0 && at in 1 until n) {
            val f = (t * 0.8f) % 1f
            val x0 = x(at - 1) + r + 3f * u; val x1 = x(at) - r - 3f * u
            p.style = Paint.Style.FILL; p.color = g(255)
            c.drawRect(x0 + (x1 - x0) * f - 3f * u, y - 1f * u, x0 + (x1 - x0) * f + 3f * u, y + 1f * u, p)
        }
        tp.typeface = sans; tp.textSize = 11.5f * u
        for (i in 0 until n) {
            val cx = x(i)
            when {
                // Order matters: the failed step wins over finished ones, and while a failure
                // exists the step at at falls through to the pending look.
                i == bad -> {
                    p.style = Paint.Style.STROKE; p.color = hot(240)
                    c.drawRect(cx - r, y - r, cx + r, y + r, p)
                    c.drawLine(cx - r * 0.6f, y - r * 0.6f, cx + r * 0.6f, y + r * 0.6f, p)
                    c.drawLine(cx - r * 0.6f, y + r * 0.6f, cx + r * 0.6f, y - r * 0.6f, p)
                    tp.color = hot(230)
                }
                i < at -> {
                    diamond(c, cx, y, r, Paint.Style.FILL, g(230), p)
                    tp.color = g(200)
                }
                i == at && bad < 0 -> {
                    // The ring alpha pulses between 140 and 255.
                    val a = (140 + 115 * (0.5f + 0.5f * sin(t * 5f))).toInt()
                    p.style = Paint.Style.STROKE; p.color = g(a)
                    c.drawCircle(cx, y, r + 2f * u, p)
                    diamond(c, cx, y, r * 0.55f, Paint.Style.FILL, g(255), p)
                    tp.color = g(255)
                }
                else -> {
                    diamond(c, cx, y, r, Paint.Style.STROKE, g(80), p)
                    tp.color = g(110)
                }
            }
            // Each label is cut to its cell width minus 4u and centred under its node.
            val label = TextUtils.ellipsize(steps[i], tp, cell - 4f * u, TextUtils.TruncateAt.END).toString()
            c.drawText(label, cx - tp.measureText(label) / 2f, y + 24f * u, tp)
        }
    }

    /**
     * A square turned 45° with half-diagonal r. It redraws the shared path on each call.
     */
    private fun diamond(c: Canvas, x: Float, y: Float, r: Float, style: Paint.Style, color: Int, p: Paint) {
        path.reset()
        path.moveTo(x, y - r); path.lineTo(x + r, y); path.lineTo(x, y + r); path.lineTo(x - r, y); path.close()
        p.style = style; p.color = color
        c.drawPath(path, p)
    }

    /** 작은 머리 라벨(예: READY). y는 글의 바닥선, center면 x가 가운데. */
    fun kicker(c: Canvas, x: Float, y: Float, word: String, u: Float, center: Boolean, tp: TextPaint, tech: Typeface) {
        tp.clearShadowLayer()
        tp.typeface = tech; tp.textSize = 12f * u; tp.letterSpacing = 0.18f; tp.color = g(200)
        tp.style = Paint.Style.FILL
        val tw = tp.measureText(word)
        val bar = 10f * u; val gap = 6f * u
        // Centred, the word sits on x with a bar on each side. Otherwise one bar starts at x and
        // the word follows after bar and gap.
        val x0 = if (center) x - tw / 2f else x + bar + gap
        c.drawText(word, x0, y, tp)
        // Bars are drawn with tp itself, so they share the text colour. They are 2u thick and lie
        // 3u to 5u above the baseline.
        c.drawRect(x0 - gap - bar, y - 5f * u, x0 - gap, y - 3f * u, tp)
        if (center) c.drawRect(x0 + tw + gap, y - 5f * u, x0 + tw + gap + bar, y - 3f * u, tp)
        tp.letterSpacing = 0f
    }

    // ──── 코어 ────
    /**
     * 가운데 원. IDLE은 천천히 도는 호, LISTEN은 소리 크기(level 0~1)에 따라 바깥으로
     * r의 1.5배까지 뻗는 막대, THINK는 빠르게 도는 세 겹의 호.
     */
    fun core(c: Canvas, cx: Float, cy: Float, r: Float, u: Float, mode: CoreMode, t: Float, level: Float, p: Paint) {
        val lv = level.coerceIn(0f, 1f)
        p.clearShadowLayer()
        p.style = Paint.Style.STROKE; p.strokeWidth = stroke(u)
        when (mode) {
            CoreMode.IDLE -> {
                p.color = g(70); c.drawCircle(cx, cy, r, p)
                p.color = g(40); c.drawCircle(cx, cy, r * 0.62f, p)
                // Two opposite 40° arcs turn 24° per unit of t.
                val a = (t * 24f) % 360f
                p.strokeWidth = max(1.5f, 2f * u); p.color = g(200)
                box.set(cx - r, cy - r, cx + r, cy + r)
                c.drawArc(box, a, 40f, false, p); c.drawArc(box, a + 180f, 40f, false, p)
                p.strokeWidth = stroke(u); p.color = g(120)
                // Four short marks at 0°, 90°, 180° and 270°, running from 3u to 8u outside the
                // ring.
                for (k in 0 until 4) {
                    val ang = k * PI.toFloat() / 2f
                    c.drawLine(cx + cos(ang) * (r + 3f * u), cy + sin(ang) * (r + 3f * u),
                        cx + cos(ang) * (r + 8f * u), cy + sin(ang) * (r + 8f * u), p)
                }
                p.style = Paint.Style.FILL; p.color = g((140 + 80 * sin(t * 2f)).toInt())
                c.drawCircle(cx, cy, 3f * u, p)
            }
            CoreMode.LISTEN -> {
                val n = 48
                p.color = g(170)
                for (i in 0 until n) {
                    val ang = i * 2f * PI.toFloat() / n
                    // The phase moves 0.9 per spoke, so the spikes ripple around the ring.
                    val wob = 0.5f + 0.5f * sin(t * 7f + i * 0.9f)
                    val r0 = r * 1.04f
                    // At full level and wob = 1, r1 = 1.04r + 0.06r + 0.41r = 1.51r, close to the
                    // 1.5r that readouts clears.
                    val r1 = r0 + r * 0.06f + r * 0.41f * lv * wob
                    c.drawLine(cx + cos(ang) * r0, cy + sin(ang) * r0, cx + cos(ang) * r1, cy + sin(ang) * r1, p)
                }
                p.strokeWidth = max(1.5f, 2f * u); p.color = g(210)
                c.drawCircle(cx, cy, r, p)
                box.set(cx - r * 0.8f, cy - r * 0.8f, cx + r * 0.8f, cy + r * 0.8f)
                p.strokeWidth = stroke(u); p.color = g(120)
                c.drawArc(box, -(t * 60f) % 360f, 90f, false, p)
                p.style = Paint.Style.FILL; p.color = g((40 + 140 * lv).toInt())
                // The centre disc grows from 0.3r to 0.55r and brightens from alpha 40 to 180 as
                // the level rises.
                c.drawCircle(cx, cy, r * (0.3f + 0.25f * lv), p)
            }
            CoreMode.THINK -> {
                p.color = g(60); c.drawCircle(cx, cy, r, p)
                // Three rings at 1, 0.74 and 0.48 of r turn at 120, -200 and 300° per unit of t,
                // with brightness 230, 190 and 150.
                val speeds = floatArrayOf(120f, -200f, 300f)
                val sizes = floatArrayOf(1f, 0.74f, 0.48f)
                p.strokeWidth = max(1.5f, 2f * u)
                for (k in 0 until 3) {
                    val rr = r * sizes[k]
                    box.set(cx - rr, cy - rr, cx + rr, cy + rr)
                    val a = (t * speeds[k]) % 360f
                    p.color = g(230 - k * 40)
                    c.drawArc(box, a, 70f, false, p)
                    c.drawArc(box, a + 180f, 30f, false, p)
                }
                // The dot orbits on the middle ring's radius at 4 radians per unit of t.
                val ang = t * 4f
                p.style = Paint.Style.FILL; p.color = g(255)
                c.drawCircle(cx + cos(ang) * r * 0.74f, cy + sin(ang) * r * 0.74f, 2.5f * u, p)
            }
        }
    }

    /** 코어 양옆의 작은 수치: 왼쪽은 흐른 시간(secs), 오른쪽은 소리 크기나 상태. */
    fun readouts(c: Canvas, cx: Float, cy: Float, r: Float, u: Float, mode: CoreMode, secs: Float, level: Float,
                 t: Float, p: Paint, tp: TextPaint, tech: Typeface) {
        // In LISTEN mode the readouts sit further out to clear the spokes.
        val ext = if (mode == CoreMode.LISTEN) r * 1.5f else r
        val lx = cx - ext - 16f * u
        val rx = cx + ext + 16f * u
        p.clearShadowLayer(); tp.clearShadowLayer()
        p.style = Paint.Style.STROKE; p.strokeWidth = stroke(u); p.color = g(60)
        c.drawLine(lx + 4f * u, cy, cx - ext - 4f * u, cy, p)
        c.drawLine(rx - 4f * u, cy, cx + ext + 4f * u, cy, p)

        // Negative secs count as 0, and 125.7 gives 125, shown as "02:05".
        val s = max(0f, secs).toInt()
        val time = String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
        val word = when (mode) {
            // Level 0.5 gives 49.5, truncated to "49", and level 1 gives "99".
            CoreMode.LISTEN -> String.format(Locale.US, "%02d", (level.coerceIn(0f, 1f) * 99).toInt())
            // Cycles through one to three dots, three steps per unit of t.
            CoreMode.THINK -> ".".repeat(1 + ((t * 3f).toInt() % 3))
            CoreMode.IDLE -> "--"
        }
        val tag = when (mode) { CoreMode.LISTEN -> "LVL"; CoreMode.THINK -> "PROC"; CoreMode.IDLE -> "IDLE" }
        tp.typeface = tech; tp.letterSpacing = 0.1f
        tp.textSize = 10f * u; tp.color = g(110)
        // Left-side texts are right-aligned to end at lx, and right-side texts start at rx.
        c.drawText("T+", lx - tp.measureText("T+"), cy - 6f * u, tp)
        c.drawText(tag, rx, cy - 6f * u, tp)
        tp.textSize = 14f * u; tp.color = g(230)
        c.drawText(time, lx - tp.measureText(time), cy + 14f * u, tp)
        c.drawText(word, rx, cy + 14f * u, tp)
        tp.letterSpacing = 0f
    }

    /** 끝남 표시: 원이 그려지고 이어 체크가 그어진다. ms는 시작부터 흐른 시간. */
    fun success(c: Canvas, cx: Float, cy: Float, r: Float, u: Float, ms: Long, t: Float, p: Paint) {
        // The ring closes over 450 ms. The tick starts at 300 ms and runs 350 ms, so the check is
        // complete at 650 ms, and ease keeps it at 0 before 300 ms.
        val ring = ease(ms / 450f)
        val tick = ease((ms - 300) / 350f)
        p.clearShadowLayer()
        p.style = Paint.Style.STROKE; p.strokeWidth = max(2f, 2.5f * u); p.color = g(230)
        box.set(cx - r, cy - r, cx + r, cy + r)
        c.drawArc(box, -90f, 360f * ring, false, p)
        // A ghost ring spreads to 1.5r and fades out over the first 1.2 s.
        if (ms in 0 until 1200) {
            val q = ms / 1200f
            p.strokeWidth = stroke(u); p.color = g((120 * (1 - q)).toInt())
            c.drawCircle(cx, cy, r * (1f + 0.5f * q), p)
        }
        // 바깥에서 천천히 도는 눈금
        p.strokeWidth = stroke(u); p.color = g((90 * ring).toInt())
        // Twelve marks 30° apart turn 0.4 radians per unit of t and fade in with the ring.
        for (k in 0 until 12) {
            val ang = k * PI.toFloat() / 6f + t * 0.4f
            c.drawLine(cx + cos(ang) * r * 1.12f, cy + sin(ang) * r * 1.12f,
                cx + cos(ang) * r * 1.2f, cy + sin(ang) * r * 1.2f, p)
        }
        if (tick > 0f) {
            val ax = cx - 0.45f * r; val ay = cy + 0.02f * r
            val bx = cx - 0.12f * r; val by = cy + 0.33f * r
            val ex = cx + 0.45f * r; val ey = cy - 0.3f * r
            p.strokeWidth = max(2f, 3f * u); p.color = g(255)
            glow(p, 6f * u)
            // The short stroke takes the first 35% of tick and the long stroke the rest: tick =
            // 0.5 gives f1 = 1 and f2 = 0.15 / 0.65 ≈ 0.23.
            val f1 = min(1f, tick / 0.35f)
            c.drawLine(ax, ay, ax + (bx - ax) * f1, ay + (by - ay) * f1, p)
            if (tick > 0.35f) {
                val f2 = (tick - 0.35f) / 0.65f
                c.drawLine(bx, by, bx + (ex - bx) * f2, by + (ey - by) * f2, p)
            }
            noGlow(p)
        }
    }

    /** 고른 줄의 띠: 옅은 바탕, 왼쪽 밝은 막대, 네 모서리 표시. */
    fun band(c: Canvas, r: RectF, u: Float, p: Paint) {
        // Faint fill at alpha 38, a full-bright left bar 3u wide, and 6u corner marks.
        p.clearShadowLayer()
        p.style = Paint.Style.FILL; p.color = g(38)
        c.drawRect(r, p)
        p.color = g(255)
        c.drawRect(r.left, r.top, r.left + 3f * u, r.bottom, p)
        corners(c, r, 6f * u, u, g(120), p)
    }

    /** 사각형 네 모서리에 길이 r의 꺾쇠를 그린다. */
    fun corners(c: Canvas, r: RectF, arm: Float, u: Float, color: Int, p: Paint) {
        // The arm is capped at half the shorter side, so arms from opposite corners meet at most
        // at the middle.
        val a = min(arm, min(r.width(), r.height()) / 2f)
        p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, 1.5f * u); p.color = color
        c.drawLine(r.left, r.top, r.left + a, r.top, p); c.drawLine(r.left, r.top, r.left, r.top + a, p)
        c.drawLine(r.right, r.top, r.right - a, r.top, p); c.drawLine(r.right, r.top, r.right, r.top + a, p)
        c.drawLine(r.left, r.bottom, r.left + a, r.bottom, p); c.drawLine(r.left, r.bottom, r.left, r.bottom - a, p)
        c.drawLine(r.right, r.bottom, r.right - a, r.bottom, p); c.drawLine(r.right, r.bottom, r.right, r.bottom - a, p)
    }

    // ──── 상태: 시계와 배터리 ────
    object Status {
        var clock = ""
            private set
        /** 남은 배터리(%). 모르면 -1. */
        var battery = -1
            private set
        var charging = false
            private set
        /**
         * Time of the last read, in ms. It starts at 0, so the first call always reads.
         */
        private var at = 0L

        /** 분이 바뀌었거나 30초가 지났을 때만 다시 읽는다. force면 바로 읽는다. */
        fun update(ctx: Context, force: Boolean = false) {
            val now = System.currentTimeMillis()
            // Skips only when the minute is unchanged and less than 30 s have passed. A read at
            // 10:00:50 followed by a call at 10:01:05 reads again because the minute changed,
            // while 10:00:05 then 10:00:20 skips.
            if (!force && now / 60_000 == at / 60_000 && now - at < 30_000) return
            at = now
            clock = clockFmt.format(Date(now))
            try {
                val bm = ctx.getSystemService(BatteryManager::class.java)
                val b = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
                // Any capacity outside 0..100, or a missing service, counts as unknown (-1).
                battery = if (b in 0..100) b else -1
                charging = bm?.isCharging == true
            } catch (e: Exception) {
                // On failure the battery becomes unknown, while charging keeps its last value.
                battery = -1
            }
        }

        /**
         * Gives, for example, "80%+  12:34" while charging at 80%, or just the clock when the
         * battery is unknown.
         */
        internal fun text(): String =
            (if (battery >= 0) "$battery%" + (if (charging) "+" else "") + "  " else "") + clock
    }

    // ──── 손짓 되먹임 ────
    /**
     * 누름·손짓을 짧게 보이고(머리 띠) 기기를 떨게 한다. watch로 등록한 화면을 kick해
     * 다시 그리게 한다. 시각은 System.currentTimeMillis 기준.
     */
    object Touch {
        /** 이만큼 누르고 있으면 길게 누르기. 누르는 동안 머리 띠에 채워진다. */
        var holdMs = LensActivity.HOLD_MS
        /**
         * How long a gesture word stays in the head band, fading out.
         */
        internal const val FLASH_MS = 420L
        /**
         * 0 means no press is pending. The other times are in currentTimeMillis.
         */
        private var pressAt = 0L
        private var flashAt = 0L
        private var flashed: HudText.Gesture? = null
        /**
         * Weak references, so watched screens are not kept alive by this list.
         */
        private val lives = ArrayList<WeakReference<Live>>()

        /**
         * Drops cleared references and any earlier entry for the same screen, so a screen is
         * kicked once per change.
         */
        fun watch(l: Live) {
            lives.removeAll { it.get() == null || it.get() === l }
            lives.add(WeakReference(l))
        }

        fun press() { pressAt = System.currentTimeMillis(); kick() }

        fun release() {
            // Ignored when no press is pending, which saves a redraw.
            if (pressAt == 0L) return
            pressAt = 0L
            kick()
        }

        /**
         * Clears the press so the hold bar stops, starts the flash, buzzes, and asks every watched
         * screen to redraw.
         */
        fun fire(g: HudText.Gesture) {
            pressAt = 0L
            flashed = g
            flashAt = System.currentTimeMillis()
            buzz(g)
            kick()
        }

        /** 보일 것이 남아 있으면(누르는 중이거나 손짓 표시 중) true. */
        fun busy(now: Long): Boolean = pressing(now) || shown(now) != null

        // 떼는 소식이 오지 않은 누름은 holdMs의 두 배 뒤에 잊는다.
        private fun pressing(now: Long) = pressAt != 0L && now - pressAt < holdMs * 2

        /**
         * Half of holdMs after press gives 0.5. It stays at 1 after holdMs until 2 × holdMs, then
         * becomes -1.
         */
        internal fun holdFrac(now: Long): Float =
            if (pressing(now)) ((now - pressAt).toFloat() / holdMs).coerceIn(0f, 1f) else -1f

        internal fun age(now: Long): Long = now - flashAt

        /**
         * Before any gesture flashAt is 0, so the age is huge and nothing shows. A negative age
         * also shows nothing.
         */
        internal fun shown(now: Long): HudText.Gesture? =
            if (now - flashAt in 0 until FLASH_MS) flashed else null

        private fun kick() {
            for (w in lives) w.get()?.kick()
        }

        private fun buzz(g: HudText.Gesture) {
            // Buzzes through the first watched screen that is a View and still alive. If none is,
            // there is no haptic feedback.
            val v = lives.firstNotNullOfOrNull { it.get() as? View } ?: return
            v.performHapticFeedback(when (g) {
                HudText.Gesture.HOLD -> HapticFeedbackConstants.LONG_PRESS
                HudText.Gesture.NOD, HudText.Gesture.SHAKE -> HapticFeedbackConstants.CONTEXT_CLICK
                else -> HapticFeedbackConstants.VIRTUAL_KEY
            })
        }
    }
}
