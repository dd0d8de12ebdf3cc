/*
 * Robolectric tests that drive a LensActivity subclass with made-up keys, touches, scrolls, wrist
 * broadcasts and rotation-vector events. They then check which handler names reach its log and
 * what text reaches the screen. Probe records each handler call in order, and screen() flattens
 * the visible view tree so assertions can match text. The test keeps its own clock t: the helpers
 * stamp events with it and advance it. Tests set the gap between gestures by moving t back and by
 * idling the main looper, which runs delayed work such as the wait before a single tap counts.
 */
package com.garritec.kit

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import kotlin.math.cos
import kotlin.math.sin

/** 손짓이 앱 처리기로 가는 길을 적어 두는 시험용 화면. */
class Probe : LensActivity() {
    /**
     * Handler names in call order: digits are logged as "d" plus the digit, and picks as "picked"
     * plus the name.
     */
    val log = ArrayList<String>()
    /**
     * What back() returns. inputsBecomeGestures expects the activity to stay open while this is
     * true and to finish once it is false.
     */
    var keep = true
    /**
     * Tests look for the "홈" text to know the home frame is showing again.
     */
    public override fun draw() = paint("앱", "홈")
    override fun tap() { log += "tap" }
    override fun next() { log += "next" }
    override fun prev() { log += "prev" }
    override fun hold() { log += "hold" }
    override fun back(): Boolean { log += "back"; return keep }
    override fun digit(d: Int) { log += "d$d" }
    /**
     * Each name becomes a choice whose action logs "picked" with that name, so a test can see
     * which row OK selected.
     */
    fun pick(vararg names: String) = choose("고를 것", names.map { n -> n to { log += "picked $n" } })
    fun fit(h: Head) = fitHead(h)
    /**
     * The block always throws, so each call shows whether safe reports the failure or rethrows it.
     */
    fun fail(where: String) = safe(where) { throw IllegalStateException("펑") }
    /**
     * The frame heading, then each visible text in the tree, joined with "|". Tests only use
     * contains on it.
     */
    fun screen(): String = frame.head + "|" + texts(window.decorView).joinToString("|")
    /**
     * Walks the tree depth first. Only a TextView's own visibility is checked, and a ViewGroup is
     * entered whatever its visibility.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}

@RunWith(RobolectricTestRunner::class)
class LensActivityTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Event clock in ms. press adds 500 and touch adds 2000, so gestures stay far apart unless a
     * test moves the clock back to make a close pair.
     */
    private var t = 10_000L

    @Before fun seen() {
        // Before each test this marks the first-run guide as seen so it does not cover home.
        // commit() writes it before open() runs.
        app.getSharedPreferences("glim.guide", Context.MODE_PRIVATE).edit().putBoolean("seen", true).commit()
    }

    /**
     * setup() takes the activity through create, start and resume, and draw() then paints the home
     * frame.
     */
    private fun open(): Probe = Robolectric.buildActivity(Probe::class.java).setup().get().also { it.draw() }
    /**
     * Runs main-looper tasks that fall due within ms. For example, idle(400) lets a waiting single
     * tap fire.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
    private fun Probe.key(code: Int, down: Boolean, at: Long = t, meta: Int = 0) = dispatchKeyEvent(
        KeyEvent(at, at, if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, code, 0, meta))
    /**
     * The up event comes 40 ms after the down event, and the clock then moves 500 ms. So the next
     * press starts far outside the 80 ms burst window.
     */
    private fun Probe.press(code: Int, meta: Int = 0) { key(code, true, t, meta); key(code, false, t + 40, meta); t += 500 }
    /**
     * A horizontal drag from x=100 to 100+dx lasting ms. It returns whether the activity handled
     * the up event.
     */
    private fun Probe.touch(dx: Float, ms: Long): Boolean {
        fun ev(a: Int, x: Float, at: Long) = MotionEvent.obtain(t, at, a, x, 100f, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN }
        onTouchEvent(ev(MotionEvent.ACTION_DOWN, 100f, t))
        val r = onTouchEvent(ev(MotionEvent.ACTION_UP, 100f + dx, t + ms)); t += 2000; return r
    }
    /**
     * A one-pointer mouse scroll whose only axis value is VSCROLL = v.
     */
    private fun Probe.scroll(v: Float) {
        val c = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_VSCROLL, v) }
        val p = MotionEvent.PointerProperties().apply { id = 0 }
        onGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1, arrayOf(p), arrayOf(c),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0))
    }
    /**
     * The command goes in the "do" extra. idle() lets the receiver run before the next step.
     */
    private fun wrist(d: String) { app.sendBroadcast(Intent("${app.packageName}.WRIST").putExtra("do", d)); idle() }

    @Test fun inputsBecomeGestures() {
        val a = open()
        a.press(KeyEvent.KEYCODE_DPAD_RIGHT); a.press(KeyEvent.KEYCODE_DPAD_LEFT)
        // Shift+TAB counts as prev, just like LEFT.
        a.press(KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON)
        a.press(KeyEvent.KEYCODE_7); a.press(KeyEvent.KEYCODE_NUMPAD_3)
        a.press(KeyEvent.KEYCODE_DPAD_CENTER); idle(400)                       // 한 번 톡은 기다린 뒤
        // ENTER held across a 600 ms idle is logged as hold.
        a.key(KeyEvent.KEYCODE_ENTER, true); idle(600); a.key(KeyEvent.KEYCODE_ENTER, false); t += 1000  // 길게
        // press leaves the clock 500 ms ahead, so t - 300 puts this ENTER 200 ms after the first.
        // Two quick taps are expected to become one hold and no tap.
        a.press(KeyEvent.KEYCODE_ENTER); a.key(KeyEvent.KEYCODE_ENTER, true, t - 300); a.key(KeyEvent.KEYCODE_ENTER, false, t - 260)
        idle(400)                                                               // 두 번 톡 → 길게, 톡은 없다
        assertEquals(listOf("next", "prev", "prev", "d7", "d3", "tap", "hold", "hold"), a.log); a.log.clear()
        // 100 px in 200 ms is next and -100 px is prev. 50 px is a tap because the move is too
        // short, and 100 px over 800 ms is a tap because it is too slow.
        assertTrue(a.touch(100f, 200)); a.touch(-100f, 200); a.touch(50f, 200); a.touch(100f, 800)
        // VSCROLL -1 is expected as next and +1 as prev.
        a.scroll(-1f); a.scroll(1f)
        // Wrist commands match in any case, so "next" works like "NEXT". "nonsense" adds nothing.
        wrist("OK"); wrist("next"); wrist("PREV"); wrist("HOLD"); wrist("nonsense")
        assertEquals(listOf("next", "prev", "tap", "tap", "next", "prev", "tap", "next", "prev", "hold"), a.log)
        // The BACK key and wrist BACK both call back(). With keep true, the activity stays open.
        a.key(KeyEvent.KEYCODE_BACK, true); a.key(KeyEvent.KEYCODE_BACK, false); wrist("BACK")
        assertEquals(listOf("back", "back"), a.log.takeLast(2)); assertFalse(a.isFinishing)
        a.keep = false; wrist("BACK"); assertTrue(a.isFinishing)
    }

    @Test fun burstAndGateDropTaps() {
        val a = open()
        // 80ms 안에 겹쳐 온 둘째 키는 누름·뗌 모두 버린다.
        a.key(KeyEvent.KEYCODE_DPAD_RIGHT, true, t); a.key(KeyEvent.KEYCODE_DPAD_LEFT, true, t + 20)
        // RIGHT goes down at t and LEFT goes down 20 ms later, so the two overlap and only next is
        // logged.
        a.key(KeyEvent.KEYCODE_DPAD_LEFT, false, t + 30); a.key(KeyEvent.KEYCODE_DPAD_RIGHT, false, t + 40)
        t += 500
        // 쓸기 바로 뒤의 톡은 버리고, 톡을 기다리는 동안 쓸면 그 톡도 버린다.
        a.press(KeyEvent.KEYCODE_DPAD_RIGHT); t -= 300; a.press(KeyEvent.KEYCODE_DPAD_CENTER); idle(400)
        // The tap is still waiting when LEFT arrives 200 ms later, so the tap is cancelled and
        // only prev is logged.
        a.press(KeyEvent.KEYCODE_DPAD_CENTER); t -= 300; a.press(KeyEvent.KEYCODE_DPAD_LEFT); idle(400)
        assertEquals(listOf("next", "next", "prev"), a.log)
        val g = Keys.TapGate()
        // A second tap after waitMs+1 is not a double. due() reports the waiting tap once and then
        // clears it.
        assertTrue(g.tap(0)); assertFalse(g.double(g.waitMs + 1)); assertTrue(g.due()); assertFalse(g.due())
        // Only the long-press wording is swapped for the double-tap wording. The rest of the hint
        // stays as it was.
        assertEquals("톡톡: 도구 · 뒤로: 닫기", Keys.holdWords("길게: 도구 · 뒤로: 닫기"))
        assertEquals(null, Keys.digit(KeyEvent.KEYCODE_A))
    }

    @Test fun unknownGesturesOpenCheckAndWristHearsScreen() {
        val a = open()
        // Two unknown keys, then a known key, then two more unknown keys do not yet open the check
        // screen.
        a.press(KeyEvent.KEYCODE_F1); a.press(KeyEvent.KEYCODE_F2); a.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        a.press(KeyEvent.KEYCODE_F1); a.press(KeyEvent.KEYCODE_F2)
        assertFalse(a.screen().contains("손짓 확인"))
        // The next unknown key opens it, and the screen names that key's code.
        a.press(KeyEvent.KEYCODE_F3)
        assertTrue(a.screen().contains("◆ 손짓 확인")); assertTrue(a.screen().contains("번호 ${KeyEvent.KEYCODE_F3}"))
        // While the check screen is up, gestures are only shown, so the log still holds just the
        // earlier next.
        a.press(KeyEvent.KEYCODE_DPAD_RIGHT)                                 // 보이기만 한다
        assertEquals(listOf("next"), a.log)
        // After 20 s with no input, the check screen closes and home returns.
        idle(20_000); assertTrue(a.screen().contains("홈"))
        // choose: 고름 줄이 손목에 간다.
        a.pick("가", "나", "다"); wrist("PREV"); idle(200)
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
            .last { it.action == "${app.packageName}.WRIST_SHOWN" }
        assertEquals("◆ 고르기", sent.getStringExtra("head")); assertEquals("다", sent.getStringExtra("line"))
        // From "다", NEXT wraps to "가", NEXT moves to "나", and OK picks it and returns home.
        wrist("NEXT"); wrist("NEXT"); wrist("OK")
        assertEquals("picked 나", a.log.last()); assertTrue(a.screen().contains("홈"))
    }

    // 자세: 기기 Y가 위, -Z가 앞인 자세에서 pitch만큼 숙이고 yaw만큼 돌린 회전 벡터.
    private fun rv(pitch: Double, yaw: Double): FloatArray {
        // Half-angles of a quaternion that turns 90+pitch degrees about X, then yaw degrees about
        // Z. With pitch 0 and yaw 0, the values are about (0.707, 0, 0, 0.707): x, y, z, then the
        // scalar.
        val h = Math.toRadians(90 + pitch) / 2; val z = Math.toRadians(yaw) / 2
        return floatArrayOf((cos(z) * sin(h)).toFloat(), (sin(z) * sin(h)).toFloat(), (sin(z) * cos(h)).toFloat(), (cos(z) * cos(h)).toFloat())
    }

    @Test fun headNodsAndLearns() {
        val a = open()
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Registers a rotation-vector sensor so Head.start() finds one.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val head = Head(a); assertTrue(head.start())
        var ns = 0L
        fun feed(p: Double, y: Double = 0.0) { ns += 100_000_000L; shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!)
                .setTimestamp(ns).setValues(rv(p, y)).build()) }
        fun shown() = Hud.Touch.shown(System.currentTimeMillis())
        // Level, level, 20 degrees down, nearly level: the test expects a nod.
        feed(0.0); feed(0.0); feed(-20.0); feed(-1.0); idle()
        assertEquals(HudText.Gesture.NOD, shown())
        // Five level samples, then a 25-degree turn and back to 2 degrees: the test expects a
        // shake.
        repeat(5) { feed(0.0) }; feed(0.0, 25.0); feed(0.0, 2.0); idle()
        assertEquals(HudText.Gesture.SHAKE, shown())
        // Head gestures show on the HUD only, and none reaches Probe's handlers.
        assertTrue(a.log.isEmpty())
        // 같은 자세 둘은 못 배우고, 벌어진 두 자세는 배운다. 길게 누르면 잊는다.
        val keep = app.getSharedPreferences("glim.head", Context.MODE_PRIVATE)
        // Two taps with no pose change between them are refused because the poses are too similar.
        a.fit(head); a.press(KeyEvent.KEYCODE_DPAD_CENTER); idle(400); a.press(KeyEvent.KEYCODE_DPAD_CENTER); idle(400)
        assertTrue(a.screen().contains("두 자세가 너무 비슷합니다"))
        // A tap, a move to 50 degrees down, then a tap are accepted, and the result is stored
        // under "z" in glim.head.
        a.press(KeyEvent.KEYCODE_DPAD_CENTER); idle(400); feed(-50.0)
        a.press(KeyEvent.KEYCODE_DPAD_CENTER); idle(400)
        assertTrue(a.screen().contains("맞췄습니다")); assertTrue(keep.contains("z"))
        assertEquals(-1f, keep.getFloat("z", 0f), 0.01f)
        // The second ENTER goes down 200 ms after the first, so it counts as hold, which clears
        // the stored fit.
        a.fit(head); a.press(KeyEvent.KEYCODE_ENTER); a.key(KeyEvent.KEYCODE_ENTER, true, t - 300); a.key(KeyEvent.KEYCODE_ENTER, false, t - 260)
        assertTrue(a.screen().contains("처음 값으로 되돌렸습니다")); assertFalse(keep.contains("z"))
        head.stop()
    }

    @Test fun errorsAndCrashNote() {
        val a = open()
        a.fail("여기")
        // The error screen shows the exception class and message, then the where label in
        // parentheses.
        assertTrue(a.screen().contains("잠깐 문제가 생겼습니다")); assertTrue(a.screen().contains("IllegalStateException: 펑\n(여기)"))
        // The tap that dismisses the error is used up there and reaches no handler.
        a.press(KeyEvent.KEYCODE_DPAD_CENTER); idle(400)
        assertTrue(a.log.isEmpty()); assertTrue(a.screen().contains("홈"))
        // Five more failures are still caught, six in all, and the seventh is rethrown.
        repeat(5) { a.fail("또") }
        assertThrows(IllegalStateException::class.java) { a.fail("일곱") }
        val crash = app.getSharedPreferences("glim.crash", Context.MODE_PRIVATE)
        // A crash note from an earlier run. The next activity should show it once and then delete
        // it.
        crash.edit().putString("last", "Boom: 깨짐 @ X.kt:3 (main)").commit()
        val b = open(); idle(1000)
        assertTrue(b.screen().contains("지난번에 앱이 멈췄습니다")); assertTrue(b.screen().contains("Boom: 깨짐"))
        assertFalse(crash.contains("last"))
    }

    @Test fun howToShowsAppPageFirstTime() {
        // Clearing glim.guide makes this a first launch, so the app's guide opens on its own.
        app.getSharedPreferences("glim.guide", Context.MODE_PRIVATE).edit().clear().commit()
        val a = open(); idle(1300)
        val g = Guides.of("ieum")!!
        assertTrue(a.screen().contains("◆ ${g.name}|무엇을 하나요|${g.what}\n\n준비: ${g.need}"))
        // A tap moves on to the gestures page, and LEFT returns to the first page.
        a.press(KeyEvent.KEYCODE_DPAD_CENTER); idle(400); assertTrue(a.screen().contains("◆ 손짓"))
        a.press(KeyEvent.KEYCODE_DPAD_LEFT); assertTrue(a.screen().contains("◆ ${g.name}"))
        repeat(3) { a.press(KeyEvent.KEYCODE_DPAD_CENTER); idle(400) }
        assertTrue(a.screen().contains("홈")); assertTrue(a.log.isEmpty())
        // The seen flag is now stored, so a new activity skips the guide.
        val b = open(); idle(1300); assertFalse(b.screen().contains("무엇을 하나요"))
    }
}
