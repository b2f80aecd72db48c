/*
 * Runs the app's start-up under Robolectric with native graphics and saves the reached screen as a
 * PNG. The current activity's decor view is drawn onto a bitmap of the same size. Each
 * DialogFragment the activity holds is then drawn centred over a half-transparent black layer. The
 * file path and the activity's name are printed.
 */
package com.nortanix.teleprompter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.fragment.app.DialogFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host (not a test; README: `mvn -B -q test -Dtest=AppStart`): the stand-in server on
 * 127.0.0.1, BaseApplication, then SplashActivity as the launcher starts it; the screen it reaches is written to
 * target/start.png, a dialog drawn over its activity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        println("stand-in server: " + TestApp.serve().url())
        val activity = TestApp.launch()
        // Settling lets pending start-up work finish before anything is drawn.
        TestApp.settle()
        val decor = activity.window.decorView
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach {
            val view = it.dialog!!.window!!.decorView
            // Alpha 128 of 255 darkens the screen behind each dialog by about half.
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.save()
            // A 1080 px wide decor and an 864 px wide dialog give an x offset of (1080 - 864) / 2
            // = 108.
            canvas.translate((decor.width - view.width) / 2f, (decor.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        val out = File("target/start.png")
        // PNG is lossless, so the quality value 100 has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} reached; screen written to ${out.absolutePath}")
    }
}
