/*
 * Launches MainActivity under Robolectric and copies its window into a bitmap with PixelCopy. The
 * bitmap is saved as a PNG to target/home.png and the path is printed.
 */
package ru.cymeno.englishkamera

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts the app as its host does here: MainActivity under Robolectric, then saves HOME to target/home.png. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { a ->
            shadowOf(Looper.getMainLooper()).idle()
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            var result = -1
            // The callback is posted to the main looper, so result stays -1 until the next idle
            // runs it.
            PixelCopy.request(a.window, bmp, { result = it }, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(PixelCopy.SUCCESS, result)
            // The relative path resolves against the test process's working directory.
            val out = File("target/home.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("HOME screenshot: ${out.absolutePath}")
        }
    }
}
