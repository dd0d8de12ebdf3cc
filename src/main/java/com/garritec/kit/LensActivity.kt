/*
 * Base Activity for lens-screen apps. It builds a fixed layout of title, large value and body over
 * a HudFrame border, and turns key presses, touch and touchpad motion, scroll wheels and
 * wrist-remote commands into tap, next, prev and hold, plus back and digits. Every recognised
 * gesture is counted by note() and then routed by fire() to the open Modal if there is one,
 * otherwise to the subclass's overridable handlers. Only one Modal can be open at a time; open()
 * and close() hand drawing and input over to it and suspend bare mode while it is up. Errors are
 * caught by safe() and shown as a warning Modal, and a process-wide uncaught-exception handler
 * records crashes in preferences so the next launch can show them.
 */
package com.garritec.kit

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 렌즈 화면 앱의 공용 바탕. 각 앱은 draw()를 구현하고,
 * 손짓은 tap/next/prev/hold/back/digit으로 받는다.
 */
abstract class LensActivity : Activity() {

    /**
     * The border view drawn behind root. paint() stores head, foot and hot on it, and its size
     * sets the side padding in pad().
     */
    protected lateinit var frame: HudFrame
    private lateinit var root: LinearLayout
    private lateinit var vHead: TextView
    private lateinit var vTitle: TextView
    private lateinit var vBody: TextView
    protected lateinit var canvas: FrameLayout
    private lateinit var vFoot: TextView
    private lateinit var vBig: TextView
    /**
     * The last system-bar insets reported through frame.onInsets. pad() uses them as top and
     * bottom padding whenever the screen is not bare.
     */
    private var insetTop = 0
    private var insetBottom = 0
    /**
     * Main-thread handler for every timer here: hold, delayed tap, wrist report, every() and
     * later(). onDestroy clears all of them in one call.
     */
    val ui = Handler(Looper.getMainLooper())

    // bare일 때 함께 숨기는 뷰들
    private val chrome = ArrayList<View>()
    /**
     * The bare state the subclass asked for. The applied state differs while a Modal is open,
     * because open() forces chrome visible and close() restores the request.
     */
    private var wantBare = false

    /** 제목·본문·테두리를 걷어내고 canvas만 남긴다. 창이 열려 있는 동안은 미룬다. */
    protected fun bare(on: Boolean) {
        // For example, bare(true) while the help Modal is up leaves chrome visible until close()
        // reapplies it.
        wantBare = on
        applyBare(on && modal == null)
    }

    private fun applyBare(on: Boolean) {
        for (v in chrome) v.visibility = if (on) View.GONE else View.VISIBLE
        vBody.visibility = if (on) View.GONE else View.VISIBLE
        frame.visibility = if (on) View.GONE else View.VISIBLE
        pad(on)
        (canvas.layoutParams as LinearLayout.LayoutParams).topMargin = if (on) 0 else dp(4f)
        canvas.requestLayout()
    }

    private fun pad(on: Boolean) {
        if (on) root.setPadding(0, 0, 0, 0)
        else {
            // The side padding is the larger of 18dp and 24 Hud units of the frame size. At
            // density 2 with Hud.unit giving 2.0, that is max(36, 48) = 48 px.
            val side = maxOf(dp(18f), (Hud.unit(frame.width, frame.height) * 24).toInt())
            root.setPadding(side, insetTop, side, insetBottom)
        }
    }

    /** 오래 걸리는 일을 하는 동안 테두리에 표시한다. */
    protected fun working(on: Boolean) {
        // This only sets the flag on frame; HudFrame draws whatever indicator it shows.
        frame.working = on
    }
    /**
     * Counts errors caught by safe() over the activity's lifetime. The shown code never resets it.
     */
    private var oopsN = 0
    /**
     * The delayed startup popups check this so they do not open over a Modal that is already
     * showing.
     */
    val busy: Boolean get() = modal != null
    /**
     * The single open overlay. fire, redraw, paint visibility and the bare logic all consult it.
     */
    private var modal: Modal? = null

    /** 앱 화면 위에 겹쳐 뜨는 창. 열려 있는 동안 손짓은 이 창이 받는다. */
    protected interface Modal {
        /**
         * While open, a Modal owns the screen, so draw must repaint everything through paint().
         */
        fun draw()
        fun tap() {}
        fun next() {}
        fun prev() {}
        fun hold() {}
        /**
         * open() calls this on the Modal being replaced, and close() calls it on the Modal being
         * closed. Use it to stop work tied to the Modal.
         */
        fun gone() {}
    }

    /**
     * The guide is looked up by the last segment of the package name. When it is null, the app
     * page is left out of howTo and the first-run popup is skipped.
     */
    private val guide by lazy { Guides.of(packageName.substringAfterLast('.')) }
    /**
     * Set when a hold timer fires, so the release that follows is not also taken as a tap or a
     * swipe. The key path and the touch path share it.
     */
    private var held = false
    private var holdKey = 0
    /**
     * Every key event passes burst.accept before any other handling. gate is asked at each tap
     * release and at each swipe press to decide between a single tap, a double tap and a dropped
     * tap.
     */
    private val burst = Keys.Burst()
    private val gate = Keys.TapGate()
    /**
     * Posted HOLD_MS after a tap key goes down and removed on release, so it runs only if the key
     * stays down that long.
     */
    private val holdRun = Runnable {
        held = true
        note("✓ 길게 누르기", known = true)
        Hud.Touch.fire(HudText.Gesture.HOLD)
        fire(3)
    }
    /**
     * Posted gate.waitMs after a single-tap release. A second tap or a swipe removes it first, and
     * gate.due is checked again when it runs, so the tap can still be dropped at that point.
     */
    private val tapRun = Runnable {
        if (gate.due()) {
            note("✓ 톡 (누르기)", known = true)
            Hud.Touch.fire(HudText.Gesture.TAP)
            fire(0)
        }
    }
    /**
     * The start position and time of a touch, set on ACTION_DOWN and compared on MOVE and UP.
     */
    private var touchX = 0f
    private var touchY = 0f
    private var touchT = 0L
    /**
     * The touch counterpart of holdRun. An ACTION_MOVE beyond half the swipe threshold removes it.
     */
    private val touchHold = Runnable {
        held = true
        note("✓ 길게 누르기", known = true)
        Hud.Touch.fire(HudText.Gesture.HOLD)
        fire(3)
    }

    // 지금 화면에서 손목 쪽에 보일 머리글과 한 줄을 알린다.
    private val tellWrist = Runnable {
        // This runs from a delayed post, so it may arrive after finish() has been called.
        if (isFinishing) return@Runnable
        // The fallback order is: the Wrist pick from the body, then the title, then the first
        // non-blank body line. With an empty pick, an empty title and body "a\n\nb", the line is
        // "a".
        val picked = Wrist.picked(vBody.text.toString()).ifEmpty { vTitle.text.toString() }
        val line = picked.ifEmpty {
            vBody.text.toString().lineSequence().firstOrNull { it.isNotBlank() } ?: ""
        }
        // The head falls back to the activity title when frame.head is empty.
        val head = frame.head.ifEmpty { title?.toString() ?: "" }
        Wrist.shown(this, head, line)
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // guard is installed before the views are built, so a crash while building is still
        // recorded.
        guard(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // build() sets every lateinit view, so nothing may call paint before this line.
        setContentView(build())
        // 다른 스레드에서 멈춘 일은 앱을 끄지 않고 여기서 알린다.
        background = { detail -> if (!isFinishing) oops("하던 일이 멈췄습니다", "$detail\n뒤로 가서 다시 해 보세요.") }
        onBackground = background
        // A nod or shake only triggers Hud.Touch feedback. It does not call fire, so it never
        // reaches the tap or next handlers.
        sign = { s -> ui.post {
            Hud.Touch.fire(if (s == Nod.Sign.YES) HudText.Gesture.NOD else HudText.Gesture.SHAKE)
        }
        }
        Nod.onSign = sign

        // Wrist commands are posted to ui, so wrist() runs on the main thread. The returned
        // function unsubscribes and is called in onDestroy.
        wristOff = Wrist.listen(this) { d -> ui.post { wrist(d) } }

        // 지난 실행에서 앱이 멈췄으면 그 기록을 보여 준다.
        val prev = crashNote(this)
        if (prev.isNotEmpty()) {
            // The 900 ms delay lets the layout attach first. The note is skipped if a Modal is
            // already open by then.
            ui.postDelayed({ if (!busy) oops("지난번에 앱이 멈췄습니다", prev) }, 900)
        } else if (guide != null) {
            // 처음 한 번만 쓰는 법을 띄운다. seen을 먼저 써 두므로 다시 뜨지 않는다.
            try {
                val p = getSharedPreferences("glim.guide", MODE_PRIVATE)
                if (!p.getBoolean("seen", false)) {
                    // The flag is written before the delayed check runs, so if that check later
                    // skips howTo, the guide is still marked as seen.
                    p.edit().putBoolean("seen", true).apply()
                    ui.postDelayed({ if (!busy && !isFinishing) howTo() }, 1200)
                }
            } catch (e: Throwable) { }
        }
    }

    /** 앱 설명과 공통 손짓, 문제 해결을 한 장씩 넘겨 보여 준다. */
    protected fun howTo() {
        // The app page is added only when a guide exists, so there are two or three pages.
        val g = guide
        val pages = buildList {
            if (g != null) add(Triple(g.name, "무엇을 하나요", "${g.what}${if (g.need.isNotEmpty()) "\n\n준비: ${g.need}" else ""}"))
            add(Triple("손짓", "모든 Glim 앱이 같습니다",
                "톡: 시작·고르기\n쓸기: 옮기기·넘기기\n두 번 톡(톡톡): 길게 누르기 대신 — 도구·더 보기\n뒤로: 닫기·그만\n\n" +
                "시계 음악 단추도 됩니다(휴대폰 HUD 커넥터의 손목 리모컨): \u23ee 이전 · \u23ef 톡 · \u23ed 다음\n" +
                "렌즈 아래 단추 줄이 지금 할 수 있는 일입니다."))
            add(Triple("잘 안 되면", "이렇게 해 보세요",
                "톡톡 › 손짓 확인: 손짓이 어떻게 들어오는지\n" +
                "톡톡 › 마이크 맞추기: 말이 빈 글로 받아 적힐 때\n" +
                "AI 설정: 휴대폰으로 lens.example/setup\n\n" +
                "렌즈 화면을 사진으로 찍어 help@lens.example 으로 보내 주시면 고칩니다."))
        }
        // One shared counter lets every method of the anonymous Modal read and change the page
        // index. It starts at 0.
        var i = 0
        open(object : Modal {
            // The page number is 1-based, for example "2 / 3".
            fun at() = "${i + 1} / ${pages.size}"
            override fun draw() = paint(
                "◆ ${pages[i].first}",
                pages[i].second,
                pages[i].third,
                if (i + 1 >= pages.size) "톡: 닫기" else "톡: 다음 · ${at()}")
            // With three pages, taps move 0 → 1 → 2 and then close. next and hold do nothing here.
            override fun tap() { if (i + 1 >= pages.size) close() else { i++; draw() } }
            // prev stops at the first page and does not wrap.
            override fun prev() { if (i > 0) { i--; draw() } }
        })
    }

    /** run을 감싸 오류가 나면 로그를 남기고 창으로 알린다. 일곱 번째부터는 그대로 던진다. */
    protected fun safe(where: String, run: () -> Unit) {
        try { run() } catch (e: Throwable) {
            Log.e("glim", "$where 에서 문제", e)
            // The count goes up before the check, so the first six failures open oops and the
            // seventh rethrows to the caller.
            oopsN++
            if (oopsN > 6) throw e
            // The message is cut to 80 characters, and the where label goes on its own line.
            oops("잠깐 문제가 생겼습니다", "${e.javaClass.simpleName}: ${(e.message ?: "").take(80)}\n($where)")
        }
    }

    /** 오류를 창으로 띄운다. 탭하면 닫힌다. */
    private fun oops(headline: String, detail: String) {
        // Going through open() replaces any current Modal and calls its gone(). Any failure is
        // swallowed so reporting an error cannot throw again.
        try { open(object : Modal {
                override fun draw() = paint(
                    "▲ ${appName()}", headline,
                    "$detail\n\n앱은 계속 씁니다.",
                    "탭: 계속하기 · 뒤로: 닫기", hot = true)
                override fun tap() = close()
            }) } catch (e: Throwable) { }
    }

    /**
     * Falls back to "Glim" if the label cannot be read.
     */
    private fun appName() = try { packageManager.getApplicationLabel(applicationInfo).toString() } catch (e: Throwable) { "Glim" }

    private var wristOff: (() -> Unit)? = null
    /** onCreate에서 건 공용 고리들. 다음 화면이 먼저 새로 걸었으면 onDestroy는 그대로 둔다. */
    private var background: ((String) -> Unit)? = null
    private var sign: ((Nod.Sign) -> Unit)? = null
    /**
     * rawN counts calls to raw(), and rawAt holds the uptime of the last call, used for the gap
     * text.
     */
    private var rawN = 0
    private var rawAt = 0L

    /**
     * The callback for the one outstanding permission request. A new need() call overwrites it, so
     * only the latest callback is answered.
     */
    private var asked: ((Boolean) -> Unit)? = null

    /** 매니페스트에 마이크 권한이 있으면 도구에 '마이크 맞추기'를 붙인다. */
    private val usesMic by lazy {
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions?.contains(android.Manifest.permission.RECORD_AUDIO) == true
        } catch (e: Throwable) { false }
    }

    override fun onDestroy() {
        // Unsubscribes from Wrist, lets the open Modal stop its work, drops every pending runnable
        // (hold timers, every() loops, later() calls) and clears the shared hooks if still ours.
        wristOff?.invoke(); wristOff = null
        modal?.gone(); modal = null
        ui.removeCallbacksAndMessages(null)
        if (onBackground === background) onBackground = null
        if (Nod.onSign === sign) Nod.onSign = null
        super.onDestroy()
    }

    // ── 화면: 머리글 · 제목 · 본문 · 꼬리 ──

    private fun dp(v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    /**
     * The base text view is monospace; the title, body and big value replace that typeface
     * afterwards.
     */
    private fun label(size: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        setTextColor(color)
        typeface = Typeface.create(Typeface.MONOSPACE, if (bold) Typeface.BOLD else Typeface.NORMAL)
        includeFontPadding = false
    }

    private fun build(): View {
        // The black container holds frame filling the screen and root stacked on top of it.
        val c = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        frame = HudFrame(this)

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // This padding applies until insets arrive and pad() replaces it.
            setPadding(dp(18f), dp(48f), dp(18f), dp(44f))
            isFocusable = true
            isFocusableInTouchMode = true
        }
        // 시스템 바 여백이 바뀌면 패딩을 다시 잡는다.
        frame.onInsets = { top, bottom ->
            insetTop = top; insetBottom = bottom
            pad(wantBare && modal == null)
        }
        Hud.Touch.holdMs = HOLD_MS

        vHead  = label(13f, DIM).apply { isSingleLine = true; visibility = View.GONE }
        vTitle = label(20f, LENS, bold = true).apply {
            maxLines = 2
            typeface = Hud.bold
            setShadowLayer(10f, 0f, 0f, 0x666EF7A0)
        }
        // 값 하나를 크게 보일 때 쓰는 줄
        vBig = BigText().apply { gravity = Gravity.CENTER; isSingleLine = true; visibility = View.GONE }
        vBody  = label(17f, Hud.alpha(LENS, 215)).apply {
            setLineSpacing(0f, 1.32f)
            typeface = Hud.sans
        }
        frame.track(vBody)
        vFoot  = label(13f, DIM).apply { maxLines = 2; visibility = View.GONE }

        canvas = FrameLayout(this).apply {
            addView(vBody, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        root.addView(vTitle, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.addView(vBig, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4f); bottomMargin = dp(6f) })
        // A height of 0 with weight 1 lets canvas take the vertical space left after the title and
        // the big value. The body fills it, and subclasses can add their own views to it.
        root.addView(canvas, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(4f) })

        c.addView(frame, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        c.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        return c
    }

    /** 글이 같으면 다시 쓰지 않는다. */
    private fun put(t: TextView, s: String) { if (t.text.toString() != s) t.text = s }

    /**
     * 화면을 한 번에 쓴다.
     *  head   맨 위 머리글
     *  title  제목
     *  body   본문
     *  foot   맨 아래 안내 줄 (비면 "뒤로: 닫기")
     *  big    크게 보일 값
     *  hot    경고 색으로 그린다
     */
    protected fun paint(head: String, title: String = "", body: String = "", foot: String = "",
                        big: String = "", hot: Boolean = false) {
        // 제목이나 머리글이 바뀌면 화면을 살짝 띄워 바뀐 것을 보인다.
        val changed = vTitle.text.toString() != title || frame.head != head
        // A blank foot becomes the back hint. It is then rewritten by Keys.holdWords, and that
        // rewritten text is what gets stored and shown.
        val foot = Keys.holdWords(foot.ifBlank { "뒤로: 닫기" })
        put(vHead, head); put(vTitle, title); put(vFoot, foot)
        if (vBody.text.toString() != body) {
            // 칸을 맞춘 글(두 칸 띄움, 탭, 선 문자)은 등폭 글꼴로 보여야 열이 맞는다.
            val f = if (ALIGNED.containsMatchIn(body)) Typeface.MONOSPACE else Hud.sans
            if (vBody.typeface != f) vBody.typeface = f
            vBody.text = body
        }
        // frame is always invalidated because it draws the head, the foot and the hot state
        // itself.
        frame.head = head; frame.foot = foot; frame.hot = hot; frame.invalidate()
        // The animation runs only when the title or head changed, root is attached and chrome is
        // visible. It fades up from 0.25 alpha and 6dp lower over 170 ms; cancelling first makes
        // rapid repaints restart from the same point.
        if (changed && root.isAttachedToWindow && (!wantBare || modal != null)) {
            root.animate().cancel()
            root.alpha = 0.25f
            root.translationY = dp(6f).toFloat()
            root.animate().alpha(1f).translationY(0f).setDuration(170).start()
        }
        val col = if (hot) HOT else LENS
        if (vTitle.currentTextColor != col) vTitle.setTextColor(col)
        // The title and big value are hidden when empty, and also in bare mode unless a Modal is
        // open.
        val show = !wantBare || modal != null
        val tv = if (title.isEmpty() || !show) View.GONE else View.VISIBLE
        if (vTitle.visibility != tv) vTitle.visibility = tv
        val bv = if (big.isEmpty() || !show) View.GONE else View.VISIBLE
        if (vBig.visibility != bv) vBig.visibility = bv
        if (big.isNotEmpty()) {
            val w = Lens.width(big)
            // The size follows Lens.width: up to 7 gives 54sp, up to 11 gives 40sp, and anything
            // wider 28sp. A width of 9 gives 40sp. With an empty big value, the old text stays in
            // vBig but the view is GONE.
            vBig.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (w <= 7) 54f else if (w <= 11) 40f else 28f)
            put(vBig, big)
        }
    }

    /** 줄 목록을 묶어 paint로 넘긴다. */
    protected fun paint(head: String, title: String, lines: List<String>,
                        foot: String = "", hot: Boolean = false, big: String = "") =
        paint(head, title, lines.joinToString("\n"), foot, big, hot)

    /** 열린 창이 있으면 그 창을, 없으면 앱 화면을 다시 그린다. */
    protected fun redraw() { modal?.draw() ?: draw() }

    /**
     * Steps in order: the previous Modal gets gone(), the new one takes input, chrome is forced
     * visible, and the new Modal draws.
     */
    protected fun open(m: Modal) {
        modal?.gone()
        modal = m
        if (wantBare) applyBare(false)
        m.draw()
    }

    protected fun close() {
        val m = modal ?: return
        // modal is cleared before gone() and before draw(), so anything they paint is treated as
        // the app screen.
        modal = null
        m.gone()
        // paint("") clears the title and body the Modal left behind, so nothing stays in canvas
        // before chrome is hidden again.
        if (wantBare) { paint(""); applyBare(true) }
        draw()
    }

    /** 쓸기로 옮기고 탭으로 고르는 선택 창. */
    protected fun choose(title: String, items: List<Pair<String, () -> Unit>>,
                         foot: String = "쓸기: 옮김 · 탭: 고름") {
        // With an empty list, nothing opens.
        if (items.isEmpty()) return
        open(object : Modal {
            var i = 0
            override fun draw() = paint("◆ 고르기", title, items.withIndex().joinToString("\n") {
                val m = if (it.index == i) "▸ " else "  "
                "$m${it.value.first}"
            }, foot)
            // Moving wraps around. With three items, prev at 0 gives (0 - 1 + 3) % 3 = 2.
            override fun next() { i = (i + 1) % items.size; draw() }
            override fun prev() { i = (i - 1 + items.size) % items.size; draw() }
            // The Modal closes before the action runs, so an action that opens its own Modal, such
            // as the tools entries, is not closed straight after.
            override fun tap() { close(); items[i].second() }
        })
    }

    /** 바로 선 자세와 숙인 자세를 받아 머리 방향을 다시 맞춘다. */
    protected fun fitHead(head: Head) {
        open(object : Modal {
            var step = 0            // 0 바로 선 자세, 1 숙인 자세, 2 결과
            var upright: Pose.V? = null
            var said = ""
            override fun draw() = when (step) {
                0 -> paint("◆ 머리 맞추기", "똑바로 앞을 보고 탭",
                    "끄덕임이 거꾸로 읽히거나 엉뚱할 때\n한 번만 하면 됩니다.", "길게: 처음 값으로 · 뒤로 가기: 그만")
                1 -> paint("◆ 머리 맞추기", "고개를 숙여 바닥을 보고 탭",
                    "턱을 당겨 발끝을 보는 만큼 숙이세요.", "길게: 처음 값으로 · 뒤로 가기: 그만")
                else -> paint("◆ 머리 맞추기", said, "", "탭: 닫기")
            }
            override fun tap() {
                when (step) {
                    // The first tap records the current head.up as the upright pose.
                    0 -> { upright = head.up; step = 1; draw() }
                    1 -> {
                        // head.learn gets the recorded upright pose and the current one. If the
                        // upright pose was never recorded, the current pose is used twice.
                        val ok = head.learn(upright ?: head.up, head.up)
                        said = if (ok) "맞췄습니다"
                            else "두 자세가 너무 비슷합니다"
                        step = if (ok) 2 else 0
                        // On failure, step goes back to 0 and a warning screen is shown. The next
                        // tap on that screen is taken as the upright pose of the retry.
                        if (!ok) paint("▲ 머리 맞추기", said, "더 깊이 숙여서 다시 해 주세요.", "탭: 처음부터", hot = true) else draw()
                    }
                    else -> close()
                }
            }
            // A hold at any step resets the learned values and jumps to the result screen.
            override fun hold() { head.forget(); said = "처음 값으로 되돌렸습니다"; step = 2; draw() }
        })
    }

    /** 마이크를 여러 길로 차례로 시험해 결과를 micTuned로 넘긴다. */
    protected fun tuneMic() {
        // If the permission is refused, a warning opens and no trial runs.
        need(arrayOf(android.Manifest.permission.RECORD_AUDIO)) { ok ->
            if (!ok) {
                oops("마이크 권한이 없습니다", "설정에서 이 앱의 마이크를 허용해 주세요.")
                return@need
            }
            // These locals are shared by the Modal and the step closure. step is a nullable var so
            // that it can call itself from each trial's callback.
            val ways = MicTune.WAYS
            val scores = ArrayList<MicTune.Score>()
            var at = -1              // 지금 시험하는 길, -1은 시작 전
            var over = false         // 창이 닫히면 더 돌지 않는다
            var listening = false
            var mic: Mic? = null
            var step: (() -> Unit)? = null
            val m = object : Modal {
                override fun draw() = when {
                    at < 0 -> paint("◆ 마이크 맞추기", "준비", "곧 시작합니다.", "뒤로: 그만")
                    at < ways.size -> paint("◆ 마이크 맞추기", "${at + 1} / ${ways.size}",
                        if (listening) "지금 말해 보세요" else "", "뒤로: 그만")
                    else -> paint("◆ 마이크 맞추기", "끝", scores.joinToString("\n"), "탭: 닫기")
                }
                override fun tap() { if (at >= ways.size) close() }
                // Closing sets over, so any pending step does nothing, and the running trial is
                // stopped.
                override fun gone() { over = true; mic?.stop(); mic = null }
            }
            // Each trial's callback records its score and calls step again, so the ways run one
            // after another. With three ways, at goes -1 → 0, 1, 2, then 3 ends the chain.
            step = {
                if (!over) {
                    at++
                    if (at >= ways.size) {
                        listening = false
                        // The summary joins the scores with "; ", while the end screen lists them
                        // one per line.
                        micTuned(scores.joinToString("; "))
                        m.draw()
                    } else {
                        listening = true
                        m.draw()
                        mic = MicTune.trial(this, ways[at]) { s ->
                            mic = null
                            listening = false
                            scores.add(s)
                            step?.invoke()
                        }
                    }
                }
            }
            open(m)
            // The first step waits 600 ms so the ready screen shows first. It runs through
            // later(), so errors go through safe.
            later(600) { step?.invoke() }
        }
    }

    /** 도구 모음: 쓰는 법, 앱이 더하는 항목, 마이크·머리 맞추기, 손짓 확인. */
    protected fun tools(title: String, head: Head? = null, extra: List<Pair<String, () -> Unit>> = emptyList()) {
        // Entries in order: how-to, the app's extras, mic tuning when the manifest requests the
        // mic, head fitting when a Head is given, and the gesture check.
        val list = ArrayList<Pair<String, () -> Unit>>()
        list.add("쓰는 법" to { howTo() })
        list.addAll(extra)
        if (usesMic) list.add("마이크 맞추기" to { tuneMic() })
        if (head != null) list.add("머리 맞추기" to { fitHead(head) })
        list.add("손짓 확인" to { learn() })
        choose(title, list)
    }

    /**
     * Removing a key and putting it back moves it to the end, so iteration runs from least to most
     * recent.
     */
    private val seen = LinkedHashMap<String, Int>()  // 손짓 이름 → 본 횟수, 최근 것이 뒤
    /**
     * The timeout closes only if the gesture checker is still the open Modal.
     */
    private val learnOff = Runnable { if (modal === learner) close() }
    private var strange = 0  // 이어서 들어온 모르는 손짓 수

    // 들어온 손짓을 최근 것부터 다섯 줄 보여 준다.
    private val learner: Modal = object : Modal {
        override fun draw() {
            // Shows the newest five entries first, each clipped by Lens.clip.
            val lines = if (seen.isEmpty()) listOf("관자놀이를 톡 두드리거나 쓸어 보세요.",
                "알아들은 것은 ✓, 모르는 것은 ? 로 뜹니다.")
            else seen.entries.reversed().take(5).map { Lens.clip("${it.key}  ${it.value}번") }
            paint("◆ 손짓 확인", "어떤 손짓이 들어오는지 봅니다", lines,
                "20초 동안 아무것도 안 하면 닫힙니다")
        }
        // Cancels the timeout however the checker closes, including by back.
        override fun gone() { ui.removeCallbacks(learnOff) }
    }

    /**
     * Resets the unknown-gesture streak and starts the 20-second idle timeout.
     */
    protected fun learn() {
        strange = 0
        open(learner)
        ui.removeCallbacks(learnOff)
        ui.postDelayed(learnOff, 20000)
    }

    private val learning get() = modal === learner

    // 손짓을 센다(최대 24가지). 모르는 손짓이 세 번 이어지면 손짓 확인을 연다.
    private fun note(what: String, known: Boolean) {
        // If A has been seen twice and B after it, noting A again gives order B, A with A at 3. A
        // 25th name evicts the oldest.
        seen[what] = (seen.remove(what) ?: 0) + 1
        while (seen.size > 24) seen.remove(seen.keys.first())
        // While the checker is open, each gesture refreshes it and restarts the timeout. It
        // returns before the streak logic, and fire() ignores gestures in this state, so they are
        // only shown. Back still closes the checker.
        if (learning) {
            learner.draw()
            ui.removeCallbacks(learnOff)
            ui.postDelayed(learnOff, 20000)
            return
        }
        // A known gesture resets the streak. Three unknown ones in a row open the checker;
        // unknown, unknown, known goes back to 0.
        if (known) strange = 0
        else if (++strange >= 3) learn()
    }

    // 0 탭, 1 다음, 2 이전, 3 길게 — 열린 창이 있으면 그 창이 받는다.
    private fun fire(a: Int) {
        if (learning) return
        // The target is captured before the handler runs, so a handler that opens or closes a
        // Modal does not redirect this gesture.
        val m = modal
        safe("손짓") {
            when (a) {
                0 -> if (m != null) m.tap() else tap()
                1 -> if (m != null) m.next() else next()
                2 -> if (m != null) m.prev() else prev()
                3 -> if (m != null) m.hold() else hold()
            }
        }
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val code = e.keyCode
        val down = e.action == KeyEvent.ACTION_DOWN
        val first = down && e.repeatCount == 0
        // Rejected events are consumed. They are logged only on the first press, and the
        // notification key is never logged.
        if (!burst.accept(code, down, e.repeatCount, e.eventTime)) {
            if (first && code != KeyEvent.KEYCODE_NOTIFICATION) raw("키 ${KeyEvent.keyCodeToString(code)}($code) 겹침 버림")
            return true
        }
        // Keys.meaning gives TAP, NEXT, PREV or null; null covers digits and unknown keys.
        val act = Keys.meaning(e)
        if (first || e.action == KeyEvent.ACTION_UP) {
            raw("키 ${KeyEvent.keyCodeToString(code)}($code) " +
                (if (first) "누름" else "뗌") + (if (e.repeatCount > 0) " 반복" else ""))
        }
        val name = when (act) {
            Keys.Act.TAP -> "✓ 톡 (누르기)"
            Keys.Act.NEXT -> "✓ 앞으로 쓸기"
            Keys.Act.PREV -> "✓ 뒤로 쓸기"
            null -> Keys.digit(code)?.let { "✓ 숫자 $it" } ?: "? 모르는 손짓 (번호 $code)"
        }
        // Back acts on release only. The press is consumed too, so the system does not act on it.
        if (code == KeyEvent.KEYCODE_BACK) {
            if (e.action == KeyEvent.ACTION_UP) backKey()
            return true
        }
        // Tap key: the press starts the hold timer. On release, if hold did not fire, a double tap
        // becomes hold, a single tap is delayed, and a tap right after a swipe is dropped. Repeats
        // are consumed.
        if (act == Keys.Act.TAP) {
            if (first) {
                held = false
                holdKey = code
                ui.removeCallbacks(holdRun)
                ui.postDelayed(holdRun, HOLD_MS)
                Hud.Touch.press()
            }
            if (e.action == KeyEvent.ACTION_UP) {
                ui.removeCallbacks(holdRun)
                if (!held) {
                    if (gate.double(e.eventTime)) {
                        ui.removeCallbacks(tapRun)
                        raw("두 번 톡 → 길게 누르기")
                        note("✓ 두 번 톡 (길게 누르기)", known = true)
                        Hud.Touch.fire(HudText.Gesture.HOLD)
                        fire(3)
                    } else if (gate.tap(e.eventTime)) {
                        // 두 번째 톡을 기다렸다가 한 번 톡으로 처리한다.
                        ui.removeCallbacks(tapRun)
                        ui.postDelayed(tapRun, gate.waitMs)
                    } else {
                        raw("톡 버림: 쓸기 바로 뒤")
                    }
                }
                held = false
            }
            return true
        }
        // Swipe keys act on the first press only. If gate.swipe reports a pending tap, that tap is
        // cancelled and the press feedback is released.
        if (act != null) {
            if (first) {
                if (gate.swipe(e.eventTime)) {
                    ui.removeCallbacks(tapRun)
                    raw("톡 버림: 쓸기가 이어짐")
                    Hud.Touch.release()
                }
                note(name, known = true)
                Hud.Touch.fire(if (act == Keys.Act.NEXT) HudText.Gesture.FWD else HudText.Gesture.PREV)
                fire(if (act == Keys.Act.NEXT) 1 else 2)
            }
            return true
        }
        val d = Keys.digit(code)
        if (d != null) {
            if (first) {
                note(name, known = true)
                // Digits reach digit() only when no Modal is open, though they are still counted.
                if (modal == null) digit(d)
            }
            return true
        }
        if (first) note(name, known = false)
        // Unknown keys are counted toward the streak and passed on to the default handling.
        return super.dispatchKeyEvent(e)
    }

    private fun backKey() {
        Hud.Touch.fire(HudText.Gesture.BACK)
        if (modal != null) {
            close()
        } else {
            // handled stays false if back() throws, so the activity still finishes.
            var handled = false
            safe("뒤로") { handled = back() }
            if (!handled) finish()
        }
    }

    /**
     * Commands map to the same actions as keys; HOLD is the remote's double tap and BACK goes
     * through backKey. Other values are only logged.
     */
    private fun wrist(d: Wrist.Do) {
        raw("손목 ${Wrist.word(d)}")
        when (d) {
            Wrist.Do.OK -> {
                note("✓ 손목: 톡", known = true)
                Hud.Touch.fire(HudText.Gesture.TAP)
                fire(0)
            }
            Wrist.Do.NEXT -> {
                note("✓ 손목: 다음", known = true)
                Hud.Touch.fire(HudText.Gesture.FWD)
                fire(1)
            }
            Wrist.Do.PREV -> {
                note("✓ 손목: 이전", known = true)
                Hud.Touch.fire(HudText.Gesture.PREV)
                fire(2)
            }
            Wrist.Do.HOLD -> {
                note("✓ 손목: 톡톡", known = true)
                Hud.Touch.fire(HudText.Gesture.HOLD)
                fire(3)
            }
            Wrist.Do.BACK -> backKey()
            else -> {}
        }
        // Only the last report within 150 ms of a command is sent.
        ui.removeCallbacks(tellWrist)
        ui.postDelayed(tellWrist, 150)
    }

    override fun onWindowFocusChanged(has: Boolean) {
        super.onWindowFocusChanged(has)
        // Regaining focus resends the current screen to the wrist after 400 ms.
        if (has) {
            ui.removeCallbacks(tellWrist)
            ui.postDelayed(tellWrist, 400)
        }
    }

    // 쓸기로 칠 최소 거리: 화면 터치는 60px, 그 밖의 기기는 축 범위의 14%.
    private fun swipeMin(e: MotionEvent, axis: Int): Float {
        // Axis 0 is AXIS_X and axis 1 is AXIS_Y. A touchpad with an X range of 1000 gets 140; a
        // device with no range falls back to 60 px.
        if (e.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) return SWIPE_PX
        val range = try {
            e.device?.getMotionRange(axis, e.source)?.range ?: 0f
        } catch (t: Throwable) { 0f }
        return if (range > 0f) range * 0.14f else SWIPE_PX
    }

    private fun motion(e: MotionEvent): Boolean {
        val a = e.actionMasked
        // Only down and up are logged, which keeps the limited raw budget for useful lines.
        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_UP) {
            raw("움직임 ${srcName(e.source)} ${MotionEvent.actionToString(a)} x=${e.x.toInt()} y=${e.y.toInt()}" +
                if (a == MotionEvent.ACTION_UP)
                    " dx=${(e.x - touchX).toInt()} dy=${(e.y - touchY).toInt()} ${e.eventTime - touchT}ms 기준=${swipeMin(e, 0).toInt()}"
                else "")
        }
        when (a) {
            MotionEvent.ACTION_DOWN -> {
                touchX = e.x
                touchY = e.y
                touchT = e.eventTime
                held = false
                ui.removeCallbacks(touchHold)
                // The same HOLD_MS timer as the keys, here for touch.
                ui.postDelayed(touchHold, HOLD_MS)
                Hud.Touch.press()
                return true
            }
            MotionEvent.ACTION_UP -> {
                ui.removeCallbacks(touchHold)
                // If the hold already fired, the release just ends the gesture.
                if (held) {
                    held = false
                    return true
                }
                val dx = e.x - touchX
                val dy = e.y - touchY
                val quick = e.eventTime - touchT < SWIPE_MS
                // 각 축의 기준에 견주어 더 크게 움직인 쪽을 본다.
                val horizontal = Math.abs(dx) / swipeMin(e, 0) >= Math.abs(dy) / swipeMin(e, 1)
                val dist = if (horizontal) dx else dy
                val min = swipeMin(e, if (horizontal) 0 else 1)
                // A positive distance means next and a negative one means prev. Anything else,
                // including a drag slower than 700 ms, is a tap.
                if (quick && dist > min) {
                    note("✓ 앞으로 쓸기", known = true)
                    Hud.Touch.fire(HudText.Gesture.FWD)
                    fire(1)
                } else if (quick && dist < -min) {
                    note("✓ 뒤로 쓸기", known = true)
                    Hud.Touch.fire(HudText.Gesture.PREV)
                    fire(2)
                } else {
                    note("✓ 톡 (누르기)", known = true)
                    Hud.Touch.fire(HudText.Gesture.TAP)
                    fire(0)
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving past half the threshold on either axis cancels the hold and releases the
                // press feedback, though the release can still count as a tap.
                if (Math.abs(e.x - touchX) > swipeMin(e, 0) / 2 || Math.abs(e.y - touchY) > swipeMin(e, 1) / 2) {
                    ui.removeCallbacks(touchHold)
                    Hud.Touch.release()
                }
                return true
            }
            // Clears hold state so the next gesture starts fresh.
            MotionEvent.ACTION_CANCEL -> {
                ui.removeCallbacks(touchHold)
                held = false
                Hud.Touch.release()
                return true
            }
            else -> return false
        }
    }

    /**
     * Events that motion() returns false for go to the default handling.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean = motion(e) || super.onTouchEvent(e)

    override fun onGenericMotionEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_SCROLL) {
            raw("굴림 ${srcName(e.source)} h=${e.getAxisValue(MotionEvent.AXIS_HSCROLL)} " +
                "v=${e.getAxisValue(MotionEvent.AXIS_VSCROLL)} s=${e.getAxisValue(MotionEvent.AXIS_SCROLL)}")
            // Horizontal scroll comes first, then negated vertical, then the generic axis. A
            // vertical value of -1 with horizontal 0 gives v = 1, which means next.
            var v = e.getAxisValue(MotionEvent.AXIS_HSCROLL)
            if (v == 0f) v = -e.getAxisValue(MotionEvent.AXIS_VSCROLL)
            if (v == 0f) v = e.getAxisValue(MotionEvent.AXIS_SCROLL)
            if (v != 0f) {
                note(if (v > 0f) "굴림 앞" else "굴림 뒤", known = true)
                Hud.Touch.fire(if (v > 0f) HudText.Gesture.FWD else HudText.Gesture.PREV)
                fire(if (v > 0f) 1 else 2)
                return true
            }
        }
        // Touchpad and touch-navigation generic events go through the same gesture logic as the
        // touchscreen.
        if ((e.isFromSource(InputDevice.SOURCE_TOUCHPAD) || e.isFromSource(InputDevice.SOURCE_TOUCH_NAVIGATION)) && motion(e)) {
            return true
        }
        // Hover moves are not logged so they do not use up the raw budget.
        if (e.actionMasked != MotionEvent.ACTION_HOVER_MOVE) {
            raw("모르는 움직임 ${srcName(e.source)} ${MotionEvent.actionToString(e.actionMasked)}")
        }
        return super.onGenericMotionEvent(e)
    }

    /**
     * Each mask is tested in order and the first full match wins; anything unmatched is shown as
     * hex.
     */
    private fun srcName(src: Int) = when {
        (src and InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN -> "화면터치"
        (src and InputDevice.SOURCE_TOUCH_NAVIGATION) == InputDevice.SOURCE_TOUCH_NAVIGATION -> "터치내비"
        (src and InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD -> "터치패드"
        (src and InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE -> "마우스"
        (src and InputDevice.SOURCE_ROTARY_ENCODER) == InputDevice.SOURCE_ROTARY_ENCODER -> "휠"
        else -> "src=0x" + Integer.toHexString(src)
    }

    // 처음 RAW_MAX개의 입력만 rawInput으로 넘기고, 5초 안의 간격을 덧붙인다.
    private fun raw(s: String) {
        // The counter goes up on every call, so nothing more is forwarded once RAW_MAX lines have
        // been sent.
        if (rawN++ >= RAW_MAX) return
        val now = SystemClock.uptimeMillis()
        // A gap is added only when the previous line came within 5 s. Calls at 1000 and 1350 add "
        // +350ms".
        val gap = if (rawAt != 0L && now - rawAt <= 5000L) " +${now - rawAt}ms" else ""
        rawAt = now
        // Failures in rawInput are swallowed so logging never breaks input handling.
        try { rawInput(s + gap) } catch (e: Throwable) { }
    }

    protected fun every(ms: Long, run: () -> Unit): Runnable {
        val loop = object : Runnable {
            // The loop re-posts after each run. If safe rethrows, the re-post is skipped and the
            // loop stops.
            override fun run() { safe("되풀이", run); ui.postDelayed(this, ms) }
        }
        // The first run comes after one full interval. The returned Runnable is what stop()
        // cancels.
        ui.postDelayed(loop, ms)
        return loop
    }

    fun later(ms: Long, run: () -> Unit): Runnable =
        Runnable { safe("기다린 뒤", run) }.also { ui.postDelayed(it, ms) }

    protected fun stop(r: Runnable?) { if (r != null) ui.removeCallbacks(r) }

    fun has(perm: String) =
        checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED

    /** 없는 권한만 묻고, 모두 받았는지를 then 하나로 알린다. */
    protected fun need(perms: Array<String>, then: (Boolean) -> Unit) {
        // Only missing permissions are requested. If none are missing, the callback runs at once
        // with true.
        val miss = perms.filter { !has(it) }
        if (miss.isEmpty()) { then(true); return }
        asked = then
        try {
            requestPermissions(miss.toTypedArray(), ASK_PERMS)
        } catch (e: Exception) {
            // If the request cannot be made, the callback gets false straight away.
            asked = null
            then(false)
        }
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<String>, res: IntArray) {
        super.onRequestPermissionsResult(req, perms, res)
        // Results for other request codes, or with no pending callback, are ignored.
        if (req != ASK_PERMS) return
        val cb = asked ?: return
        // The callback is cleared before it is invoked, so a callback that calls need() again
        // keeps its new request.
        asked = null
        // An empty result, as on a cancelled request, counts as refused.
        cb(res.isNotEmpty() && res.all { it == PackageManager.PERMISSION_GRANTED })
    }

    /**
     * Return true to keep the activity open; false makes backKey finish it.
     */
    protected open fun back(): Boolean = false

    /**
     * Called with a Keys.digit value only when no Modal is open.
     */
    protected open fun digit(d: Int) {}

    /**
     * Called after close() and by redraw() when no Modal is open.
     */
    protected abstract fun draw()

    protected open fun hold() {}

    /**
     * Receives the mic scores joined by "; ".
     */
    protected open fun micTuned(summary: String) {}

    protected open fun next() {}

    protected open fun prev() {}

    /**
     * Receives at most RAW_MAX lines, some ending with a gap suffix.
     */
    protected open fun rawInput(desc: String) {}

    protected open fun tap() {}

    // 큰 값 둘레에 모서리 표시를 그리는 글줄
    private inner class BigText : TextView(this@LensActivity) {
        /**
         * The paint used only for the corner marks.
         */
        private val bp = Paint(Paint.ANTI_ALIAS_FLAG)

        init {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 54f)
            setTextColor(LENS)
            includeFontPadding = false
            typeface = Hud.tech(this@LensActivity)
            letterSpacing = 0.05f
            setShadowLayer(14f, 0f, 0f, 0x996EF7A0.toInt())
            setPadding(0, dp(6f), 0, dp(6f))
        }

        override fun onDraw(c: Canvas) {
            super.onDraw(c)
            // The box is sized from the measured text. Width 300, text 200 and unit 1 give left
            // 36, right 250 and a rectangle edge at 260.
            val w = paint.measureText(text.toString())
            // Empty text gets no corners.
            if (w <= 0f) return
            val u = Hud.unit(rootView.width, rootView.height)
            val left = (width - w) / 2f - 14f * u
            val right = (width + w) / 2f
            val r = u * 10f
            Hud.corners(c, RectF(left, 2f, right + r, height - 2f), r, u, Hud.alpha(LENS, 160), bp)
        }
    }

    companion object {
        /**
         * The request code that onRequestPermissionsResult checks for.
         */
        private const val ASK_PERMS = 4711
        const val DIM = 0xFF3F9E68.toInt()
        const val HOT = 0xFFFFF0AD.toInt()
        const val LENS = 0xFF6EF7A0.toInt()
        const val RULE = 0xFF1E4F34.toInt()

        /**
         * The touchscreen swipe distance, and also the fallback when a device reports no axis
         * range.
         */
        private const val SWIPE_PX = 60f
        /**
         * A touch lasting this long or more is a tap even when it moved far.
         */
        private const val SWIPE_MS = 700L
        const val HOLD_MS = 550L

        /**
         * The most raw lines sent to rawInput per activity instance.
         */
        private const val RAW_MAX = 60

        private val ALIGNED = Regex("  |\t|[│┃─━]")

        /**
         * Kept in the companion, so the handler is installed once per process.
         */
        @Volatile private var guarded = false
        @Volatile private var onBackground: ((String) -> Unit)? = null

        /**
         * 멈춘 이유를 기록해 둔다. 주 스레드가 아닌 곳에서 멈췄으면 앱을 끄지 않고
         * 기록을 지운 뒤 onBackground로 알리고, 주 스레드면 원래 처리기에 넘긴다.
         */
        fun guard(ctx: Context) {
            // The previous default handler is kept and called for main-thread crashes.
            if (guarded) return
            guarded = true
            val app = ctx.applicationContext
            val prev = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                try {
                    // The location is the first stack frame from a com.garritec class, if there is
                    // one.
                    val at = e.stackTrace.firstOrNull { it.className.startsWith("com.garritec") }
                        ?.let { " @ ${it.fileName}:${it.lineNumber}" } ?: ""
                    // commit writes synchronously, so the record is saved before the process can
                    // die.
                    app.getSharedPreferences("glim.crash", Context.MODE_PRIVATE).edit()
                        .putString("last", "${e.javaClass.simpleName}: ${(e.message ?: "").take(90)}$at (${t.name})")
                        .commit()
                } catch (x: Throwable) { }
                // On a background thread, the record just written is removed, the error goes to
                // onBackground on the main thread, and the previous handler is not called.
                if (t != Looper.getMainLooper().thread) {
                    Log.e("glim", "뒷일 ${t.name} 멈춤", e)
                    try {
                        app.getSharedPreferences("glim.crash", Context.MODE_PRIVATE).edit().remove("last").apply()
                    } catch (x: Throwable) { }
                    val f = onBackground
                    if (f != null) {
                        Handler(Looper.getMainLooper()).post {
                            f("${e.javaClass.simpleName}: ${(e.message ?: "").take(80)}")
                        }
                    }
                    return@setDefaultUncaughtExceptionHandler
                }
                // On the main thread, the record is kept and the previous handler takes over.
                prev?.uncaughtException(t, e)
            }
        }

        /** 지난번 멈춘 기록을 꺼내고 지운다. 없으면 빈 글. */
        fun crashNote(ctx: Context): String {
            // Reading clears the record, so each crash is reported at most once.
            val p = ctx.getSharedPreferences("glim.crash", Context.MODE_PRIVATE)
            val s = p.getString("last", "") ?: ""
            if (s.isNotEmpty()) p.edit().remove("last").apply()
            return s
        }
    }
}
