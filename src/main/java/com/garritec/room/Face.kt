package com.garritec.room

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import com.garritec.kit.Hud
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 화면에 그려지는 HUD 전체.
 */
class Face(ctx: Context, private val busy: () -> Boolean) : View(ctx), Hud.Live {

    enum class Mode { IDLE, LISTEN, THINK, ALERT }
    data class Item(val text: String, val right: String = "",
                    val on: Boolean = false, val tone: Int = 0)  // 2=경고("! " 접두), 3=흐리게
    /**
     * 여러 단계로 이루어진 흐름의 현재 상태.
     * at은 진행된 단계 수, bad는 실패한 단계(-1이면 없음).
     * from/until: 데드라인 게이지 구간(epoch ms).
     */
    data class Link(val steps: List<String>, val at: Int, val bad: Int = -1,
                    val from: Long = 0L, val until: Long = 0L,
                    /** 자동 재시도 시각(epoch ms). 그 전까지 카운트다운을 보인다. */
                    val retryAt: Long = 0L) {
        val done: Boolean get() = at >= steps.size && bad < 0
    }

    data class Scene(
        val head: String = "",          // 헤더 라벨
        val title: String = "",         // 제목 (최대 2줄)
        val body: String = "",          // 본문
        val foot: String = "",          // 하단 한 줄
        val big: String = "",           // 큰 숫자 표시
        val hot: Boolean = false,
        val mode: Mode = Mode.IDLE,
        val narrow: Boolean = false,    // 텍스트 폭을 화면의 56%로 줄인다
        val lead: String = "",          // 제목 위 한 줄 라벨 (빈 문자열이면 생략)
        /** body를 자동 줄바꿈되는 유동 텍스트로 그린다. 아니면 줄 단위로 그린다. */
        val flow: Boolean = false,
        val list: List<Item> = emptyList(),  // 값이 있으면 body 대신 리스트
        val at: Int = 0,                // 페이지 인덱스
        val of: Int = 0,                // 전체 페이지 수
        val key: String = "",           // 장면 키. 같은 묶음 안에서 바뀌면 슬라이드, 아니면 페이드로 바뀐다
        val orb: Boolean = false,      // 음성 세션 중 — 코어를 그린다
        val kick: String = "",         // 키커 라벨. 비면 상태에 따라 정해진다
        val link: Link? = null,        // 멀티스텝 흐름
    )

    companion object {
        private const val SWEEP_EVERY = 8000L
        private const val SWEEP_MS = 1000L
    }

    // ──── 상태 ────
    private var cache: Triple<String, String, List<String>>? = null
    var level = 0f
        set(v) {
            field = v
            if (scene.mode == Mode.LISTEN) invalidate()
        }
    /** 리스트 커서가 아직 목표 위치로 움직이는 중. */
    private var listMoving = false
    private var printAt = 0L
    private var slideAt = 0L
    private var slideDir = 0
    private var wasBusy = false
    var scene = Scene()
        set(v) {
            val old = field
            val changed = v.key != old.key
            val now = System.currentTimeMillis()
            if (v.mode != old.mode) modeAt = now
            field = v
            if (changed) {
                // 같은 묶음 안에서 페이지만 바뀌면 슬라이드, 아니면 새로 찍고 페이드인
                if (v.of > 1 && v.of == old.of && v.at != old.at && base(v.key) == base(old.key)) {
                    slideDir = if (v.at > old.at) 1 else -1
                    slideAt = now
                } else {
                    keyAt = now
                    printAt = now
                    listY = Float.NaN
                    if (isAttachedToWindow) {
                        animate().cancel()
                        alpha = 0.4f
                        animate().alpha(1f).setDuration(150L).start()
                    }
                }
            }
            kick()
            invalidate()
        }
    private var modeAt = System.currentTimeMillis()
    private var listY = Float.NaN
    private var listFrom = -1
    var scale = 1.0f
        set(v) { field = v.coerceIn(0.8f, 1.5f); cache = null; invalidate() }

    // ──── 리소스 ────
    private val techFace = Hud.tech(ctx)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val leadP = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Hud.sans }
    private val titleP = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Hud.bold }
    private val bodyP = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Hud.sans }
    private val itemP = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Hud.sans }
    private val bigP = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val dockP = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val born = System.currentTimeMillis()
    /** 장면 키가 바뀐 시각. */
    private var keyAt = born

    /** 주기 틱 — 움직임이 있는 동안은 33ms, 코어/연결/듣기 중엔 66ms, 그 밖엔 1초. */
    private val tick = object : Runnable {
        override fun run() {
            Hud.Status.update(context)
            val b = busy()
            if (b != wasBusy) {
                wasBusy = b
                invalidate()
            }
            val now = System.currentTimeMillis()
            val age = now - born
            val sweeping = age < 900L || age % SWEEP_EVERY < SWEEP_MS
            val s = scene
            val hero = s.orb && (s.mode == Mode.LISTEN || s.mode == Mode.THINK)
            val fast = sweeping || hero || s.mode == Mode.ALERT ||
                (s.link?.done == true && now - keyAt < 1800L) ||
                now - keyAt < 450L || now - printAt < 450L || now - slideAt < 260L ||
                Hud.Touch.busy(now) || listMoving
            if (!b) invalidate()
            postDelayed(this,
                if (fast) 33L
                else if (s.orb || s.link != null || s.mode == Mode.LISTEN) 66L
                else 1000L)
        }
    }
    private val bodyStep = 1.38f

    /** 키 끝의 숫자/하이픈 접미사를 뗀다. */
    private fun base(k: String): String = k.trimEnd { it.isDigit() || it == '-' }

    private fun g(a: Int) = Hud.g(a)

    override fun kick() { removeCallbacks(tick); if (isAttachedToWindow) post(tick) }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); Hud.Status.update(context, true); Hud.Touch.watch(this); post(tick) }
    override fun onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow() }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        cache = null
    }

    private val u get() = Hud.unit(width, height)
    private val pad get() = u * 26f

    private fun bodySize(s: Scene): Float =
        (if (s.orb) 19f else if (s.link != null) 18f else 22.5f) * u * scale

    private fun leadH(): Float = u * 28f * min(scale, 1.2f)

    private fun titleSize(): Float = u * 26f * scale

    private fun bigSize(big: String): Float = (if (big.length <= 7) 62f else 44f) * u

    private fun dock(s: Scene): Hud.Dock = Hud.dock(width, height, u, s.foot, scale, dockP)

    /** 본문 영역의 위/아래 경계. */
    private fun bodyBox(s: Scene, titleH: Float): Pair<Float, Float> {
        var top = Hud.topH(u)
        if (s.link != null) top += Hud.chainH(u)
        if (kickFor(s).isNotEmpty()) top += u * 20f
        if (s.lead.isNotEmpty()) top += leadH()
        if (titleH > 0f) top += titleH + u * 8f
        return (if (s.big.isNotEmpty()) top + (bigSize(s.big) * 0.95f + u * 28f) else top) to dock(s).contentBottom
    }

    private fun kickFor(s: Scene): String = when {
        s.kick.isNotEmpty() -> s.kick
        s.orb && s.mode == Mode.IDLE -> "READY"
        s.orb && s.mode == Mode.ALERT -> "OFFLINE"
        s.link != null && s.link.bad >= 0 -> "LINK FAILED"
        else -> ""
    }

    /** 텍스트 오른쪽 끝. 옆 코어가 있으면 그 왼쪽까지. */
    private fun textRight(s: Scene): Float =
        if (s.narrow) width * 0.56f
        else if (s.orb && (s.mode == Mode.IDLE || s.mode == Mode.ALERT)) {
            val (cx, _, r) = sideCore(s)
            cx - r - u * 22f
        } else width - pad

    /** 옆 코어의 중심 x, 중심 y, 반지름. */
    private fun sideCore(s: Scene): Triple<Float, Float, Float> {
        val top = Hud.topH(u)
        val bottom = dock(s).contentBottom
        val r = min(u * 44f, (bottom - top) * 0.32f)
        return Triple(width - pad - r - u * 8f, top + r + u * 18f, r)
    }

    /** 긴 텍스트를 본문 영역 높이에 맞춰 페이지로 나눈다. 크기가 아직 없으면 null. */
    fun pages(text: String, like: Scene): List<String>? {
        val w = width; val h = height
        if (w <= 0 || h <= 0) return null
        val sig = "$w" + "" + "$h|$scale|${like.lead.isNotEmpty()}|${like.title}|${like.foot}|${like.orb}"
        cache?.let { if (it.first == text && it.second == sig) return it.third }
        val tw = (textRight(like) - pad).toInt().coerceAtLeast(10)

        titleP.textSize = titleSize()
        val titleH = if (like.title.isEmpty()) 0f
            else layout(like.title, titleP, tw, 2, 1.18f).height.toFloat()
        val (bodyTop, bodyBottom) = bodyBox(like.copy(of = 2), titleH)
        bodyP.textSize = bodySize(like)
        val lay = flowLayout(like.copy(of = 2), text, tw)
        val pageH = (bodyBottom - bodyTop).coerceAtLeast(bodyP.textSize * 2)

        val out = mutableListOf<String>()
        var i = 0
        while (i < lay.lineCount) {
            val top = lay.getLineTop(i)
            var j = i
            while (j + 1 < lay.lineCount && lay.getLineBottom(j + 1) - top <= pageH) j++
            out.add(text.substring(lay.getLineStart(i), lay.getLineEnd(j)).trim(*charArrayOf()))
            i = j + 1
        }
        val result = out.filter { it.isNotBlank() }.ifEmpty { listOf("") }
        cache = Triple(text, sig, result)
        return result
    }

    private fun flowLayout(like: Scene, t: String, tw: Int): StaticLayout =
        StaticLayout.Builder.obtain(t, 0, t.length, bodyP, tw)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, bodyStep)
            .setIncludePad(false).build()

    override fun onDraw(c: Canvas) {
        if (busy()) return
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        val U = u; val pad = pad; val s = scene
        val now = System.currentTimeMillis()
        val t = (now % 3_600_000) / 1000f
        val age = (now - born).toFloat()
        val elapse = Hud.ease(age / 600f)

        // 시작 직후와 SWEEP_EVERY마다 SWEEP_MS 동안 도는 스윕 진행률, 그 밖엔 -1
        val cycle = age % SWEEP_EVERY
        val sweep = if (age < 800f) age / 800f
            else if (cycle < SWEEP_MS) cycle / SWEEP_MS else -1f

        val m = s.mode
        val hazard = m == Mode.ALERT
        val hero = s.orb && (m == Mode.LISTEN || m == Mode.THINK)

        Hud.frameTop(c, w, h, U, s.head, hazard, m == Mode.THINK, t, elapse, sweep, p,
            tp,
            techFace,
            // 가운데 큰 코어가 없을 때만 헤더에 오디오 레벨을 보인다
            if (m == Mode.LISTEN && !s.orb) level else -1f)
        val dock = dock(s)
        Hud.drawDock(c, w, U, dock, hazard, t, Hud.ease((age - 150) / 500f), p, dockP)
        val topY = Hud.topH(U)
        val bottomY = dock.contentBottom
        Hud.rails(c, w, U, topY, bottomY, p)

        if (hero) { heroScreen(c, s, topY, bottomY, t); return }

        // 페이지 전환 슬라이드 (220ms)
        val slide = (now - slideAt) / 220f
        val sliding = slide in 0f..1f && slideDir != 0
        if (sliding) {
            val e = Hud.ease(slide)
            c.saveLayerAlpha(0f, topY, w, bottomY + 4f * U, (90 + 165 * e).toInt())
            c.translate(slideDir * (1 - e) * 30f * U, 0f)
        }
        content(c, s, w, U, pad, topY, bottomY, t, now)
        if (sliding) c.restore()
    }

    // ──── 본문 ────
    private fun content(c: Canvas, s: Scene, w: Float, U: Float, pad: Float,
                        topY: Float, bottomY: Float, t: Float, now: Long) {
        var top = topY
        val link = s.link
        // 완료된 연결은 전용 장면으로 그린다 (아래 linked).
        if (link != null && link.done) { linked(c, s, link, w, U, pad, top, bottomY, t, now); return }
        var right = textRight(s)

        if (s.orb) {
            val (ox, oy, r) = sideCore(s)
            Hud.core(c, ox, oy, r, U, Hud.CoreMode.IDLE, t, 0f, p)
        }

        // 페이지 레일과 페이지 번호
        if (s.of > 1 && s.flow) {
            Hud.rail(c, pad - 12f * U, top + 2f * U, bottomY, U, s.at, s.of, p)
            tp.clearShadowLayer(); tp.typeface = techFace
            tp.textSize = 13f * U; tp.color = g(160)
            val ofText = "".format(s.at + 1, s.of)
            val ofX = w - pad - tp.measureText(ofText)
            c.drawText(ofText, ofX, top + 15f * U, tp)
            if (s.lead.isNotEmpty()) right = minOf(right, ofX - 12f * U)  // 리드와 겹치지 않게 좁힌다
        }

        val textW = right - pad
        val tw = textW.toInt().coerceAtLeast(10)

        // ── 멀티스텝 체인 ──
        if (link != null) {
            val ext = 10f * U
            Hud.chain(c, pad - ext, right + ext, top, link.steps, link.at, link.bad, U, t, p, tp)
            top += Hud.chainH(U)
        }

        // ── 키커 ──
        val kickWord = kickFor(s)
        if (kickWord.isNotEmpty()) {
            Hud.kicker(c, pad, top + 11f * U, kickWord, U, false, tp, techFace)
            top += 20f * U
        }

        // ── lead 라벨 ──
        if (s.lead.isNotEmpty()) {
            leadP.textSize = 17f * U * minOf(scale, 1.2f)
            leadP.color = g(150)
            val labelText = TextUtils.ellipsize(s.lead, leadP, tw.toFloat(),
                TextUtils.TruncateAt.END).toString()
            c.drawText(labelText, pad, top + 16f * U, leadP)
            // 라벨 아래 짧은 구분선
            p.style = Paint.Style.STROKE; p.strokeWidth = 1f; p.color = g(55)
            c.drawLine(pad, top + 22f * U, pad + min(tw.toFloat(), 120f * U), top + 22f * U, p)
            top += leadH()
        }

        // ── 제목 ──
        if (s.title.isNotEmpty()) {
            titleP.textSize = titleSize()
            titleP.color = g(255)
            titleP.setShadowLayer(9f * U, 0f, 0f, g(120))
            val lay = layout(s.title, titleP, tw, 2, 1.18f)
            // 키가 바뀐 뒤 280ms 동안 왼쪽부터 드러나며, 그 끝에 커서를 그린다
            val e = Hud.ease((now - keyAt) / 280f)
            c.save()
            val rightEdge = pad + tw * e
            c.clipRect(0f, top, rightEdge + 2f * U, top + lay.height + 4f * U)
            c.translate(pad, top); lay.draw(c); c.restore()
            if (e < 1f) {
                p.style = Paint.Style.FILL; p.color = g(255)
                Hud.glow(p, 8f * U)
                c.drawRect(rightEdge, top, rightEdge + 2f * U, top + lay.height, p)
                Hud.noGlow(p)
            }
            top += lay.height + 8f * U
        }

        // ── 큰 숫자 + 데드라인 게이지 ──
        if (s.big.isNotEmpty()) {
            bigP.typeface = techFace
            bigP.textSize = bigSize(s.big)
            bigP.letterSpacing = 0.06f
            bigP.color = g(255)
            bigP.setShadowLayer(12f * U, 0f, 0f, g(160))
            val bw = bigP.measureText(s.big)
            val bx = pad + (textW - bw) / 2f
            val by = top + bigP.textSize * 0.95f
            c.drawText(s.big, bx, by, bigP)
            val bl = bx - 14f * U
            val br = bx + bw + 8f * U
            val bracket = RectF(bl, top + 4f * U, br, by + 12f * U)
            Hud.corners(c, bracket, 10f * U, U, g(160), p)
            top = by + 26f * U
            if (link != null && link.until > link.from && link.from > 0) {
                val progress = ((link.until - now).toFloat() / (link.until - link.from)).coerceIn(0f, 1f)
                val barY = top - 8f * U
                p.style = Paint.Style.FILL; p.color = g(55)
                c.drawRect(bl, barY, br, barY + 2f * U, p)
                p.color = g(if (progress < 0.2f) 255 else 215)
                c.drawRect(bl, barY, bl + (br - bl) * progress, barY + 2f * U, p)
                // 남은 시간 (분, 초)
                val left = ((link.until - now) / 1000).coerceAtLeast(0)
                tp.clearShadowLayer(); tp.typeface = techFace
                tp.textSize = 12f * U; tp.color = g(160)
                val leftText = "".format(left / 60, left % 60)
                c.drawText(leftText, br - tp.measureText(leftText), barY + 14f * U, tp)
                top += 10f * U
            }
        }

        // ── 리스트 / 유동 본문 / 줄 단위 본문 ──
        if (s.list.isNotEmpty()) {
            list(c, s.list, pad + 14f * U, top, tw - 28f * U, bottomY, U)
        } else if (s.body.length > 0 && s.flow) {
            bodyP.textSize = bodySize(s)
            bodyP.color = if (s.orb) g(170)
                else if (s.title.isEmpty() && s.lead.isEmpty()) g(255) else g(215)
            val lay = flowLayout(s, s.body, tw)
            // 새 본문은 380ms 동안 위에서 아래로 드러난다
            val e = Hud.ease((now - printAt) / 380f)
            val lit = top + (bottomY + 4f * U - top) * e
            if (e < 1f) {
                p.style = Paint.Style.FILL; p.color = g(215)
                Hud.glow(p, 7f * U)
                c.drawRect(pad - 4f * U, lit - 1f * U, pad + tw, lit + 1f * U, p)
                Hud.noGlow(p)
            }
            c.save()
            c.clipRect(0f, top, w, minOf(lit, bottomY + 4f * U))
            c.translate(pad, top)
            if (s.body.startsWith("")) {
                // 첫 줄만 더 밝게 덧그린다
                val k = lay.getLineEnd(0)
                lay.draw(c)
                c.save(); c.clipRect(0f, 0f, w, lay.getLineBottom(0).toFloat())
                bodyP.color = g(255)
                flowLayout(s, s.body.substring(0, k), tw).draw(c)
                c.restore()
            } else lay.draw(c)
            c.restore()
        } else if (s.body.isNotEmpty()) {
            val shrink = link?.let { if (it.retryAt > now) 22f * U else 0f } ?: 0f
            lines(c, s, pad, top, tw, bottomY - shrink, U)
        }

        // ── 자동 재시도 카운트다운 ──
        if (link != null && link.retryAt > now) {
            val sec = (link.retryAt - now + 999) / 1000
            val y = bottomY - 6f * U
            tp.clearShadowLayer(); tp.typeface = Hud.sans
            tp.textSize = 14f * U; tp.color = g(170)
            c.drawText("${sec}초 뒤 저절로 다시 해 봅니다", pad, y - 6f * U, tp)
            val barW = minOf(tw.toFloat(), 220f * U)
            // 남은 비율 (15초 기준)
            val f = ((link.retryAt - now) / 15_000f).coerceIn(0f, 1f)
            p.style = Paint.Style.FILL; p.color = g(55)
            c.drawRect(pad, y, pad + barW, y + 2f * U, p)
            p.color = g(215)
            c.drawRect(pad, y, pad + barW * f, y + 2f * U, p)
        }

    }

    // ──── 연결 완료 장면 ────
    private fun linked(c: Canvas, s: Scene, link: Link, w: Float, U: Float, pad: Float,
                       topY: Float, bottomY: Float, t: Float, now: Long) {
        val ext = 10f * U
        Hud.chain(c, pad - ext, w - pad + ext, topY, link.steps, link.at, -1, U, t, p, tp)
        val top = topY + Hud.chainH(U)
        val tw = (w - 2 * pad).toInt()

        titleP.textSize = 26f * U * scale; titleP.color = g(255)
        titleP.setShadowLayer(9f * U, 0f, 0f, g(120))
        bodyP.textSize = 17f * U * scale; bodyP.color = g(180)
        val linkTitle = layoutCenter(s.title, titleP, tw, 1, 1.1f)
        val linkBody = if (s.body.isNotEmpty()) layoutCenter(s.body, bodyP, tw, 2, 1.3f) else null
        val bodyHeight = 18f * U + linkTitle.height + (linkBody?.height ?: 0)
        // 남는 높이에 맞춘 완료 표시 크기
        val stamp = ((bottomY - top - (bodyHeight + 24f * U)) / 2.5f)
            .coerceIn(24f * U, 48f * U)
        val mid = top + stamp * 1.25f + 8f * U
        Hud.success(c, w / 2f, mid, stamp, U, now - keyAt, t, p)

        val kickY = mid + stamp * 1.25f + 8f * U
        Hud.kicker(c, w / 2f, kickY + 6f * U, s.kick.ifEmpty { "LINK ESTABLISHED" },
            U, true, tp, techFace)

        var y = kickY + 14f * U
        c.save(); c.translate(pad, y); linkTitle.draw(c); c.restore()
        y += linkTitle.height
        if (linkBody != null) { c.save(); c.translate(pad, y); linkBody.draw(c); c.restore() }
    }

    // ──── 음성 히어로 화면 ────
    /** 가운데 큰 코어 아래에 키커, 제목, lead, 본문을 가운데 정렬로 둔다. */
    private fun heroScreen(c: Canvas, s: Scene, topY: Float, bottomY: Float, t: Float) {
        val U = u; val pad = pad
        val w = width.toFloat()
        val tw = (w - 2 * pad).toInt()

        titleP.textSize = 26f * U * scale; titleP.color = g(255)
        titleP.setShadowLayer(9f * U, 0f, 0f, g(120))
        bodyP.textSize = 18f * U * scale
        val titleLay = if (s.title.isNotEmpty()) layoutCenter(s.title, titleP, tw, 2, 1.15f) else null
        val bMax = if (s.lead.isNotEmpty()) 1 else 2
        val bodyLay = if (s.body.isNotEmpty()) layoutCenter(s.body, bodyP, tw, bMax, 1.3f) else null
        val txtH = 18f * U + (titleLay?.height ?: 0) + (if (s.lead.isNotEmpty()) bodyP.textSize * 1.35f else 0f) +
                   (bodyLay?.height ?: 0)

        // 코어 크기는 텍스트를 뺀 남는 높이로 정하고, 코어+텍스트 블록을 세로 가운데에 둔다
        val avail = bottomY - topY
        val listening = s.mode == Mode.LISTEN
        val frac = if (listening) 3.02f else 2.0f
        val stat = if (listening) 28f * U else 26f * U
        val step = ((avail - txtH - stat - 8f * U) / frac).coerceIn(28f * U, 58f * U)
        val core = step * frac + stat
        val blockTop = topY + max(0f, (avail - (core + txtH)) / 2f)
        val cy = blockTop + core / 2f
        val hmode = if (listening) Hud.CoreMode.LISTEN else Hud.CoreMode.THINK
        Hud.core(c, w / 2f, cy, step, U, hmode, t, level, p)
        Hud.readouts(c, w / 2f, cy, step, U, hmode,
            (System.currentTimeMillis() - modeAt) / 1000f, level, t, p, tp, techFace)

        val coreEnd = blockTop + core
        val ty = coreEnd + 6f * U
        val kickWord = s.kick.ifEmpty { if (listening) "LISTENING" else "THINKING" }
        Hud.kicker(c, w / 2f, ty, kickWord, U, true, tp, techFace)

        var y = coreEnd + 16f * U
        if (titleLay != null) {
            c.save(); c.translate(pad, y); titleLay.draw(c); c.restore()
            y += titleLay.height
        }
        if (s.lead.isNotEmpty()) {
            bodyP.color = g(160)
            val lx = TextUtils.ellipsize(s.lead, bodyP, tw.toFloat(),
                TextUtils.TruncateAt.END).toString()
            c.drawText(lx, w / 2f - bodyP.measureText(lx) / 2f, y + bodyP.textSize * 0.95f, bodyP)
            y += bodyP.textSize * 1.35f
        }
        if (bodyLay != null) {
            bodyP.color = g(180)
            c.save(); c.translate(pad, y)
            layoutCenter(s.body, bodyP, tw, bMax, 1.3f).draw(c)
            c.restore()
        }
    }

    // ──── 줄 단위 본문 ────
    private fun lines(c: Canvas, s: Scene, x: Float, top: Float, textW: Int,
                      bottomY: Float, U: Float) {
        val raw = s.body.split(*charArrayOf())
        var size = 20f * U * scale
        bodyP.textSize = size; bodyP.typeface = Hud.sans
        // 가장 긴 줄이 폭에 들어가도록 줄인다
        val longest = raw.maxOf { bodyP.measureText(it) }
        if (longest > textW) {
            size *= textW / longest
            bodyP.textSize = size
        }
        // 모든 줄이 높이에 들어가도록 줄인다
        val avail = bottomY - top
        if (raw.size * size * 1.45f > avail && avail > 0) {
            size *= (avail / (raw.size * size * 1.45f))
            bodyP.textSize = size
        }
        val lineHeight = bodyP.textSize * 1.45f
        var y = top + bodyP.textSize
        for (r in raw) {
            if (y > bottomY + 2f * U) break
            if (r.startsWith("") || r.startsWith("")) {
                bodyP.typeface = Hud.medium
                bodyP.color = g(255)
            } else {
                bodyP.typeface = Hud.sans
                bodyP.color = when {
                    r.startsWith("") -> g(140)
                    s.title.isEmpty() && !r.startsWith("") -> g(255)
                    else -> g(215)
                }
            }
            c.drawText(r, x, y, bodyP)
            y += lineHeight
        }
        bodyP.typeface = Hud.sans
    }

    // ──── 리스트 ────
    private fun list(c: Canvas, items: List<Item>, x: Float, top: Float, width: Float,
                     bottomY: Float, U: Float) {
        itemP.textSize = 21f * U * scale
        val rowH = itemP.textSize * 1.72f
        val visible = ((bottomY - top) / rowH).toInt().coerceAtLeast(1)
        val selected = items.indexOfFirst { it.on }.coerceAtLeast(0)
        val start = (selected - visible / 2).coerceIn(0, (items.size - visible).coerceAtLeast(0))

        tp.clearShadowLayer()
        val target = top + (selected - start) * rowH
        // 같은 창 안에서는 선택 바가 목표 위치로 미끄러지고, 창이 바뀌면 바로 옮긴다
        val from = if (listY.isNaN() || start != listFrom) target else listY
        listY = from + (target - from) * 0.4f
        listFrom = start
        listMoving = abs(listY - target) > 0.5f

        // 선택 바
        val card = items.getOrNull(selected)
        if (card?.on == true) {
            Hud.band(c, RectF(x - 4f * U, listY + 3f * U, x + width, listY + rowH - 3f * U), U, p)
        }

        for (i in start until min(items.size, start + visible)) {
            val item = items[i]
            val y = top + (i - start) * rowH + rowH / 2f
            // 번호
            tp.typeface = techFace; tp.textSize = itemP.textSize * 0.72f
            tp.color = g(if (item.on) 255 else 120)
            val num = "".format(i + 1)
            c.drawText(num, x + 6f * U, y + itemP.textSize * 0.26f, tp)

            val numW = tp.measureText("00")
            // 번호와 텍스트 사이 세로 구분선
            val dividerX = x + 6f * U + numW + 8f * U
            p.style = Paint.Style.STROKE; p.strokeWidth = 1f
            p.color = g(if (item.on) 160 else 55)
            c.drawLine(dividerX, y - itemP.textSize * 0.42f, dividerX, y + itemP.textSize * 0.42f, p)

            // 오른쪽 보조 라벨
            var rightW = 0f
            if (item.right.isNotEmpty()) {
                tp.typeface = Hud.sans; tp.textSize = itemP.textSize * 0.78f; tp.color = g(if (item.on) 215 else 130)
                val maxRW = minOf(tp.measureText(item.right), width * 0.42f)
                c.drawText(TextUtils.ellipsize(item.right, tp, maxRW, TextUtils.TruncateAt.END).toString(),
                    x + width - 10f * U - maxRW, y + itemP.textSize * 0.30f, tp)
                rightW = maxRW + 16f * U
            }

            // 항목 텍스트
            itemP.typeface = if (item.on) Hud.medium else Hud.sans
            itemP.color = g(when { item.tone == 2 -> 255; item.on -> 255; item.tone == 3 -> 120; else -> 190 })
            val limit = max(10f, width - (dividerX - x) - rightW - 16f * U)
            c.drawText(TextUtils.ellipsize((if (item.tone == 2) "! " else "") + item.text, itemP,
                limit, TextUtils.TruncateAt.END).toString(), dividerX + 9f * U, y + itemP.textSize * 0.36f, itemP)
        }

        // 스크롤 표시 — 눈금 레일과 위치 막대
        if (items.size > visible) {
            val gutX = x + width + 8f * U
            val railH = visible * rowH - 8f * U
            p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, U); p.color = g(55)
            c.drawLine(gutX, top + 4f * U, gutX, top + 4f * U + railH, p)
            p.style = Paint.Style.FILL
            for (k in 0..8) {
                val ty = top + 4f * U + railH * k / 8f
                c.drawRect(gutX + 3f * U, ty, gutX + 6f * U, ty + max(1f, 0.8f * U), p)
            }
            val thumbH = max(14f * U, railH * visible / items.size)
            val thumbY = top + 4f * U + (railH - thumbH) * (start / max(1f, (items.size - visible).toFloat()))
            p.color = g(215)
            c.drawRect(gutX - 1.5f * U, thumbY, gutX + 1.5f * U, thumbY + thumbH, p)
        }
    }

    private fun layout(text: String, p: TextPaint, width: Int, maxLines: Int, spacing: Float): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, p, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, spacing)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setIncludePad(false).build()

    private fun layoutCenter(text: String, p: TextPaint, width: Int, maxLines: Int, spacing: Float): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, p, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, spacing)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setIncludePad(false).build()

}
