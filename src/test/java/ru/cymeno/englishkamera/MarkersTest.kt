/*
 * Shows Markers in a 300 dp box for a fixed two-item frame and taps points given in frame
 * coordinates. They are mapped the same way Markers maps them at zoom 1 with no pan. The tests
 * check tap selection, that a tap between stickers selects nothing, double-tap reset, and the
 * cropping used in fill mode.
 */
package ru.cymeno.englishkamera

import android.graphics.PointF
import android.graphics.Rect
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkersTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The point is the box centre and the entry uses the word for every text field.
     */
    private fun item(word: String, b: Rect) = Found(b, PointF(b.exactCenterX(), b.exactCenterY()),
        Entry(word, word, "", "", false), word, 1f)

    /**
     * A 400×300 frame with "cat" in the upper left and "dog" in the lower right.
     */
    private val frame = Frame(400, 300, listOf(item("cat", Rect(20, 20, 180, 140)), item("dog", Rect(220, 160, 380, 280))))

    /** Shows the frame in a 300×300 view and taps the frame's point (x, y) as it is mapped there. */
    private fun show(fill: Boolean, sel: MutableList<Int>, resets: IntArray): (Float, Float, Boolean) -> Unit {
        rule.runOnUiThread {
            rule.activity.setContent {
                Box(Modifier.size(300.dp)) {
                    Markers(frame, 0, 0f, { sel += it }, true, 1f, Offset.Zero, { _, _, _ -> }, { resets[0]++ }, fill, 0f)
                }
            }
        }
        // The content description lists placed sticker titles, so finding "cat" both locates the
        // canvas and shows that stickers were placed.
        val node = rule.onNodeWithContentDescription("cat", substring = true)
        val side = node.fetchSemanticsNode().size.width.toFloat()
        // Matches the scale in Markers: fit uses the width ratio for a 400×300 frame in a square
        // view, and fill uses the height ratio.
        val s = if (fill) side / 300 else side / 400
        return { x, y, double ->
            val p = Offset((side - 400 * s) / 2 + x * s, (side - 300 * s) / 2 + y * s)
            node.performTouchInput { if (double) doubleClick(p) else click(p) }
            // Advancing the clock past the double-tap timeout keeps consecutive taps from merging.
            rule.mainClock.advanceTimeBy(1000)
        }
    }

    @Test fun tapSelectsTheStickerAndDoubleTapResets() {
        val sel = mutableListOf<Int>(); val resets = IntArray(1)
        val tap = show(false, sel, resets)
        // Expected to land on the dog's sticker, index 1.
        tap(300f, 220f, false)
        tap(200f, 150f, false)   // between the two: no sticker
        assertEquals(listOf(1), sel)
        // A double tap counts one reset and adds no selection.
        tap(200f, 150f, true)
        assertEquals(1, resets[0])
    }

    @Test fun filledViewCropsTheFrameAroundItsCentre() {
        val sel = mutableListOf<Int>()
        val tap = show(true, sel, IntArray(1))
        tap(230f, 200f, false)   // the dog's box, whose centre lies outside the cropped view
        tap(100f, 80f, false)
        // Only the cat tap selects; the first tap adds nothing.
        assertEquals(listOf(0), sel)
    }
}
