// Stand-in for ML Kit's InputImage (ML Kit's vision engines are not served or cannot load on this
// JVM): only the members that Recognizer calls, plus the pixel work that the stand-in detectors
// and labeler share.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}

/** A copy of the image at most [side] pixels on its longer side (no filtering, so no blended
 *  colours), with the most frequent colour of its border and a test of which pixels differ from it. */
internal class SmallImage(image: InputImage, side: Int = 96) {
    val src = image.bitmap
    private val k = max(1f, max(src.width, src.height) / side.toFloat())
    val w = max(1, (src.width / k).toInt())
    val h = max(1, (src.height / k).toInt())
    val px = IntArray(w * h).also { Bitmap.createScaledBitmap(src, w, h, false).getPixels(it, 0, w, 0, 0, w, h) }
    private val border = (0 until w).flatMap { listOf(px[it], px[(h - 1) * w + it]) }
        .plus((0 until h).flatMap { listOf(px[it * w], px[it * w + w - 1]) })
        .groupingBy { it }.eachCount().maxBy { it.value }.key

    fun differs(i: Int): Boolean {
        val a = px[i]; val b = border
        return maxOf(abs((a shr 16 and 255) - (b shr 16 and 255)), abs((a shr 8 and 255) - (b shr 8 and 255)),
            abs((a and 255) - (b and 255))) > 48
    }
}
