/*
 * The README's start command under Robolectric, which stands in for the phone:
 *   mvn -B -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Dsay="…"
 * Glasses start MainActivity from its launcher intent against the room server stand-in. The
 * wearer says the sentence in -Dsay, the lens screen is printed and saved as target/lens.png.
 */
package com.garritec.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.garritec.room.FedCamera
import com.garritec.room.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FedCamera::class], qualifiers = "w640dp-h360dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test fun run() {
        val g = Glasses()
        // 카메라 앞은 회색 벽 하나
        FedCamera.wall(640, 480)
        try {
            g.start()
            println("렌즈: " + g.screen())
            val said = System.getProperty("say").orEmpty().ifBlank { "오늘 할 일 알려 줘" }
            println("말: $said")
            g.say(said)
            g.until("답") { g.a.pending == null && g.a.stage != MainActivity.Stage.SHOT }
            g.idle(500)
            println("렌즈: " + g.screen())
            val v = g.a.window.decorView
            val bm = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bm))
            File("target").mkdirs()
            File("target/lens.png").outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("렌즈 그림: target/lens.png")
        } finally { g.end() }
    }
}
