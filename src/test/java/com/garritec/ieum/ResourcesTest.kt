/*
 * Checks under Robolectric that resource ids resolve to the expected values when reached from
 * code, from inside a mipmap XML, from the manifest and from inside a style. Each assertion takes
 * an id from this app's R or the kit's R and compares what the framework loads for it.
 */
package com.garritec.ieum

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.garritec.kit.R as KitR

// target/ieum.ap_의 id가 R.java와 맞는지 (build/resids.py)
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun idsMatchRJava() {
        assertEquals("이음", app.getString(R.string.app_name))
        assertEquals(0xFF0B2A1A.toInt(), app.getColor(KitR.color.lens_icon_bg))
        assertNotNull(app.resources.getFont(KitR.font.chakra_petch))
        // mipmap XML 안의 참조
        val icon = app.getDrawable(R.mipmap.ic_launcher) as LayerDrawable
        // The icon's first layer must carry the same color value as lens_icon_bg.
        assertEquals(0xFF0B2A1A.toInt(), (icon.getDrawable(0) as ColorDrawable).color)
        // 매니페스트의 참조
        val info = app.applicationInfo
        assertEquals(KitR.style.Theme_Lens, info.theme)
        assertEquals(R.mipmap.ic_launcher, info.icon)
        assertEquals("이음", info.loadLabel(app.packageManager).toString())
        // 스타일 bag 안의 참조
        val theme = app.resources.newTheme().apply { applyStyle(KitR.style.Theme_Lens, true) }
        val a = theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        // getResourceId falls back to 0, so an attribute that is not this reference fails the
        // assertion instead of throwing.
        assertEquals(KitR.color.lens_black, a.getResourceId(0, 0))
        a.recycle()
    }
}
