/*
 * Draws test bitmaps and runs Recognizer.detect on them under Robolectric. The picture with a red
 * rectangle and a blue circle must give exactly the titles red and blue, with the red box within
 * 10 pixels of the drawn rectangle. A plain white picture must give an empty list. Each call goes
 * through offMain, because detect blocks.
 */
package ru.cymeno.englishkamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two coloured shapes on white, drawn here. */
fun twoShapes(): Bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply {
    val c = Canvas(this)
    c.drawColor(Color.WHITE)
    c.drawRect(60f, 80f, 260f, 380f, Paint().apply { color = Color.RED })
    c.drawCircle(470f, 240f, 110f, Paint().apply { color = Color.BLUE })
}

fun plainWhite(): Bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

/** detect blocks on Tasks.await, which refuses the main thread. */
fun <T> offMain(f: () -> T): T {
    var r: Result<T>? = null
    // Join waits for the thread to finish, so r is set before it is read. runCatching carries any
    // exception back so it is rethrown on the calling thread.
    Thread { r = runCatching(f) }.apply { start(); join() }
    return r!!.getOrThrow()
}

@RunWith(RobolectricTestRunner::class)
class RecognizerTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * The lazy value is first read inside offMain, so the Recognizer is built on the worker
     * thread.
     */
    private val rec by lazy { Recognizer(ctx, Dictionary.load(ctx), false) }

    @Test fun twoShapesGiveTwoEntriesWithTheirBoxes() {
        val found = offMain { rec.detect(twoShapes()) }
        assertEquals(setOf("red", "blue"), found.map { it.entry.title }.toSet())
        val red = found.first { it.entry.title == "red" }.box!!
        // The rectangle was drawn at (60,80)-(260,380); each edge may be off by up to 10.
        assertTrue("$red", red.left in 50..70 && red.right in 250..270 && red.top in 70..90 && red.bottom in 370..390)
        // The TFLite layers can't load here: each reports its error and the pipeline goes on.
        assertTrue(Recognizer.cocoStatus, Recognizer.cocoStatus.startsWith("ошибка"))
    }

    @Test fun plainWhitePhotoGivesNothing() {
        assertEquals(emptyList<Found>(), offMain { rec.detect(plainWhite()) })
    }
}
