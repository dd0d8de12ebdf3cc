/*
 * Checks Face by drawing into a 640×480 bitmap with native graphics, and checks its paging. The
 * first test sets every kind of Scene in turn and draws each one onto the same canvas. The kinds
 * are plain text, a long list, paged flowing text, a big code with a live link, a failed link with
 * a retry time, a finished link, orb modes and a bare mode. It passes if any pixel ends up
 * strongly green. The second test checks that pages splits long text into several pages without
 * dropping characters, and returns null when the view has no size.
 */
package com.garritec.room

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.garritec.kit.Hud
import com.garritec.kit.HudText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceTest {
    /**
     * Exact measure specs plus layout give the view the requested size. A 0×0 view is what makes
     * pages return null in the paging test.
     */
    private fun face(w: Int = 640, h: Int = 480) = Face(RuntimeEnvironment.getApplication()) { false }.apply {
        measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(0, 0, w, h)
    }

    @Test fun drawsEverySceneKind() {
        val f = face()
        val bm = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        val c = Canvas(bm)
        val now = System.currentTimeMillis()
        val steps = listOf("연결", "확인", "끝")
        val items = listOf(Face.Item("하나", "오른쪽", on = true), Face.Item("둘", tone = 2), Face.Item("셋", tone = 3))
        val scenes = listOf(
            Face.Scene(head = "◆ 이음", title = "제목", body = "첫 줄\n둘째 줄", foot = "톡: 고르기 · 뒤로: 닫기"),
            Face.Scene(title = "고르기", list = items + items + items + items, key = "l"),
            Face.Scene(lead = "리드", body = "긴 글 ".repeat(80), flow = true, at = 1, of = 3, key = "p-1"),
            Face.Scene(big = "123456", link = Link(steps, 1, from = now - 1000, until = now + 60_000), key = "b"),
            Face.Scene(title = "실패", body = "다시", link = Link(steps, 1, bad = 1, retryAt = now + 5000), key = "x"),
            Face.Scene(title = "연결됨", body = "좋습니다", link = Link(steps, 3), key = "d"),
            Face.Scene(orb = true, title = "대기", narrow = true, key = "o"),
            Face.Scene(orb = true, mode = Face.Mode.ALERT, hot = true, title = "끊김", key = "a"),
            Face.Scene(orb = true, mode = Face.Mode.LISTEN, title = "듣는 중", lead = "말하세요", key = "h"),
            Face.Scene(orb = true, mode = Face.Mode.THINK, body = "생각 중", key = "t"),
            Face.Scene(mode = Face.Mode.LISTEN, head = "듣기", key = "m"),
        )
        Hud.Touch.press()
        Hud.Touch.fire(HudText.Gesture.TAP)
        // Every scene draws over the same bitmap at level 0.6, so the pixel check covers the union
        // of all scenes, not the last one alone.
        for (s in scenes) { f.scene = s; f.level = 0.6f; f.draw(c) }
        val px = IntArray(640 * 480).also { bm.getPixels(it, 0, 640, 0, 0, 640, 480) }
        // For an ARGB int, shifting right by 8 and masking with 0xFF isolates the green channel.
        assertTrue(px.any { (it shr 8 and 0xFF) > 0x80 })  // 초록이 그려졌다
    }

    @Test fun pagesSplitLongTextWithoutLoss() {
        val like = Face.Scene(title = "글", foot = "톡: 다음", flow = true)
        assertNull(face(0, 0).pages("글", like))
        val text = (1..120).joinToString(" ") { "낱말$it" }
        val pages = face().pages(text, like)!!
        assertTrue(pages.size > 1)
        // Joining with an empty separator must give back the exact input. This means the spaces
        // between words stay inside the pages rather than being consumed at page breaks.
        assertEquals(text, pages.joinToString(""))
        // Text short enough for one page comes back as a single-element list.
        assertEquals(listOf("짧은 글"), face().pages("짧은 글", like))
    }

    private fun Link(s: List<String>, at: Int, bad: Int = -1, from: Long = 0, until: Long = 0, retryAt: Long = 0) =
        Face.Link(s, at, bad, from, until, retryAt)
}
