/*
 * Tests Placement.place on a 500 by 500 area with margin 10. They cover the order in which two
 * boxed items choose their points and how far apart those points land. They also check that a
 * point-only item is clamped into the margin, and that an outline item's point leaves a notch for
 * the inside of its polygon.
 */
package ru.cymeno.englishkamera

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.hypot

class PlacementTest {
    /**
     * The base point is the box centre; for example, box(150,150,250,250) gives (200,200).
     */
    private fun box(l: Float, t: Float, r: Float, b: Float) = PItem(floatArrayOf(l, t, r, b), (l + r) / 2, (t + b) / 2, null)

    @Test fun smallerItemChoosesFirstAndTheBiggerOneKeepsClearOfIt() {
        val out = Placement.place(listOf(box(0f, 0f, 400f, 400f), box(150f, 150f, 250f, 250f)), 500f, 500f, 10f)
        // Results come back in input order, even though the smaller box picks first.
        assertEquals(listOf(0, 1), out.map { it.first })
        val (_, sx, sy) = out[1]
        assertEquals(200f to 200f, sx to sy)
        val (_, bx, by) = out[0]
        assertTrue("$bx,$by", bx in 0f..400f && by in 0f..400f && !(bx in 150f..250f && by in 150f..250f))
        // The bigger item's point must be inside its own box, outside the small box, and at least
        // 23 from the small item's point.
        assertTrue(hypot(bx - sx, by - sy) >= 23f)
    }

    @Test fun pointOnlyItemIsKeptInsideTheMargin() {
        val (_, x, y) = Placement.place(listOf(PItem(null, 2f, 498f, null)), 500f, 500f, 10f).single()
        // The point (2,498) is clamped to the 10 margin on each axis, giving (10,490).
        assertEquals(10f to 490f, x to y)
    }

    @Test fun outlineItemMovesFromItsNotchIntoTheOutline() {
        // L-shape (100,100)-(200,100)-(200,150)-(150,150)-(150,200)-(100,200); base point in the notch
        val v = listOf(100f to 100f, 200f to 100f, 200f to 150f, 150f to 150f, 150f to 200f, 100f to 200f)
        // Each edge becomes four floats, and the last edge wraps back to the first vertex: six
        // edges give 24 floats.
        val o = v.indices.flatMap { i -> val (a, b) = v[i]; val (c, d) = v[(i + 1) % v.size]; listOf(a, b, c, d) }.toFloatArray()
        val (_, x, y) = Placement.place(listOf(PItem(null, 180f, 180f, o)), 500f, 500f, 10f).single()
        // Inside the L means inside the 100..200 square but not in the notch, where x and y are
        // both at least 150.
        assertTrue("$x,$y", x in 100f..200f && y in 100f..200f && (x < 150f || y < 150f))
    }
}
