/*
 * Drives MainActivity through the Compose test rule. It presses the shutter, hands a bitmap
 * straight to the activity's photos handler and waits for the result screen. It then checks the
 * stickers, the definition card of the selected item, and the card switch when a shape is tapped.
 * Taps are given in photo pixels and mapped to node coordinates.
 */
package ru.cymeno.englishkamera

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
class ShootTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun shoot(photo: Bitmap) {
        rule.onNodeWithText("Снимок").performClick()
        // The photos handler must be set once the shutter is pressed; the !! fails the test if it
        // is not.
        rule.activity.photos!!.run(photo)
        // Waits up to 20 seconds for the result screen's title to appear.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Результат").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Taps the photo's point (x, y) as the result view shows it (ContentScale.Fit, zoom 1). */
    private fun tapPhoto(photo: Bitmap, x: Float, y: Float) {
        val node = rule.onNodeWithContentDescription("red", substring = true)
        val size = node.fetchSemanticsNode().size
        // Fit uses the smaller ratio. For a 640x480 photo in a 1080x1200 node, s=1.6875 and the
        // image is 810 high, 195 below the top. The point (470,240) then maps to (793.1,600).
        val s = min(size.width / photo.width.toFloat(), size.height / photo.height.toFloat())
        node.performTouchInput {
            click(Offset((size.width - photo.width * s) / 2 + x * s, (size.height - photo.height * s) / 2 + y * s))
        }
        // Advances the test clock so the tap's updates are processed before the next assertions.
        rule.mainClock.advanceTimeBy(1000)
    }

    @Test fun photoOfTwoShapesEndsOnResultWithAStickerEach() {
        // The counter is read before the shot to check it grows by exactly one.
        val before = Ads.recognitions
        val photo = twoShapes()
        shoot(photo)
        assertEquals(before + 1, Ads.recognitions)
        rule.onNodeWithContentDescription("red, blue").assertIsDisplayed()
        // the first item is selected: its card with the definition (below the fold here)
        rule.onNodeWithText("the colour of blood or fire").assertExists()
        // (470,240) is the blue circle's centre; tapping it selects blue's card, whose Russian
        // word carries a combining acute accent.
        tapPhoto(photo, 470f, 240f)
        rule.onNodeWithText("си\u0301ний").assertIsDisplayed()
        rule.onNodeWithText("the colour of a clear sky or the sea").assertExists()
        rule.onNodeWithText("the colour of blood or fire").assertDoesNotExist()
        // (160,230) lies inside the red rectangle, so red's card returns.
        tapPhoto(photo, 160f, 230f)
        rule.onNodeWithText("the colour of blood or fire").assertExists()
    }

    @Test fun plainWhitePhotoSaysNothingWasFound() {
        shoot(plainWhite())
        rule.onNodeWithText("Ничего не найдено", substring = true).assertIsDisplayed()
    }
}
