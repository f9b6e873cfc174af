/*
 * Drives LiveFrames directly on its own executor with synthetic bitmaps and hand-picked
 * timestamps. This checks how long a word must be held before the caption changes, and that
 * leaving the screen closes the recognizer.
 */
package ru.cymeno.englishkamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * 480×640 white bitmap with a disc of radius 150 in the chosen colour at its centre.
     */
    private fun shape(color: Int): Bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).apply { drawColor(Color.WHITE); drawCircle(240f, 320f, 150f, Paint().apply { this.color = color }) }
    }

    private fun openLive(): LiveFrames {
        rule.onNodeWithText("Камера").performClick()
        rule.waitForIdle()
        return rule.activity.live!!
    }

    /**
     * Runs step on the analyzer's executor and waits for it, keeping the recognizer on that
     * thread. waitForIdle then lets the UI show the new state.
     */
    private fun LiveFrames.frame(b: Bitmap, t: Long) { executor.submit { step(b, t) }.get(); rule.waitForIdle() }

    @Test fun captionShowsOnceAShapeIsHeldAndAChangeRestartsTheHold() {
        val live = openLive()
        val red = shape(Color.RED); val blue = shape(Color.BLUE)
        live.frame(red, 0)
        // Red held for 500 ms shows no caption yet; by 800 ms it must show.
        live.frame(red, 500)
        rule.onNodeWithText("кра\u0301сный").assertDoesNotExist()
        live.frame(red, 800)
        rule.onNodeWithText("кра\u0301сный").assertIsDisplayed()
        // Blue starts at 900. At 1500 (600 ms held) red is still shown, and at 1650 (750 ms) blue
        // replaces it.
        live.frame(blue, 900)
        live.frame(blue, 1500)
        rule.onNodeWithText("кра\u0301сный").assertIsDisplayed()
        live.frame(blue, 1650)
        rule.onNodeWithText("си\u0301ний").assertIsDisplayed()
        rule.onNodeWithText("кра\u0301сный").assertDoesNotExist()
    }

    @Test fun recognizerIsClosedOnTheExecutorWhenTheScreenLeaves() {
        val live = openLive()
        live.frame(shape(Color.RED), 0)
        assertNotNull(live.recHolder[0])
        rule.onNodeWithText("← Назад").performClick()
        rule.waitForIdle()
        // Leaving the screen must shut the executor down within 10 seconds and clear the slot.
        assertTrue(live.executor.awaitTermination(10, TimeUnit.SECONDS))
        assertNull(live.recHolder[0])
    }
}
