/*
 * Shows a bitmap in a rounded box that gestures can zoom and pan, with markers for the found items
 * drawn over it. Zoom, pan, selected index and measured box size all live in caller-owned state,
 * so they survive recomposition and the caller can read them. Transform gestures reported through
 * the lambda given to Markers go to onTransform, which updates zoom and pan together. A second
 * lambda resets zoom to 1 and pan to zero.
 */
package ru.cymeno.englishkamera

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import kotlin.math.max
import kotlin.math.min

/** Бокс с фото и зум/панорамированием. */
class ResultPhotoBox(
    private val boxSize: MutableState<IntSize>,
    private val bmp: Bitmap,
    private val items: List<Found>,
    private val zoom: MutableFloatState,
    private val pan: MutableState<Offset>,
    private val sel: MutableIntState) {
    @Composable
    fun Content(pm: Modifier) {
        Box(pm.padding(horizontal = 16.dp).padding(top = 4.dp).clip(
            RoundedCornerShape(18.dp)).background(Color(0xFFE4EFEC)).onGloballyPositioned {
            // onTransform uses this measured size for the centre point and the pan limits, so
            // those are only right after the first layout.
            boxSize.value = it.size
        }, contentAlignment = Alignment.TopStart) {
            Image(bmp.asImageBitmap(), contentDescription = null, modifier =
                Modifier.fillMaxSize()
                    .graphicsLayer(scaleX = zoom.floatValue, scaleY = zoom.floatValue,
                        translationX = pan.value.x, translationY = pan.value.y),
                contentScale = ContentScale.Fit)
            Markers(Frame(bmp.width, bmp.height, items), sel.intValue, 0f, { i -> sel.intValue = i},
                true, zoom.floatValue, pan.value,
                { c, z, p -> onTransform(c, z, p) },
                { zoom.floatValue = 1f; pan.value = Offset.Zero }, false, 0f)
        }
    }

    // Zooms around the gesture centroid and keeps the scaled image inside the box
    private fun onTransform(c: Offset, z: Float, p: Offset) {
        // Zoom stays between 1 and 6, so the image can never shrink below its Fit size. For
        // example, zoom 2 with a gesture scale of 4 gives 8, which is clamped to 6.
        val nz = (zoom.floatValue * z).coerceIn(1f, 6f)
        // k is the ratio actually applied after clamping, so the pan change matches the real zoom
        // step.
        val k = nz / zoom.floatValue
        val ctr = Offset(boxSize.value.width / 2f, boxSize.value.height / 2f)
        // Keeps the point under the gesture centroid fixed: the pan relative to the centroid,
        // measured from the box centre, is scaled by k, and then the finger movement p is added.
        var np = (pan.value - (c - ctr)) * k + (c - ctr) + p
        val cw = boxSize.value.width.toFloat(); val ch = boxSize.value.height.toFloat()
        // s is the Fit scale of the bitmap in the box. A zero-width bitmap falls back to 1 so the
        // division is skipped.
        val s = if (bmp.width > 0) min(cw / bmp.width, ch / bmp.height) else 1f
        // The pan limit is half of the overflow. For example, a box 1000 wide showing the image
        // 1000 wide at zoom 2 overflows by 1000, so x pan is held within ±500. If the image does
        // not overflow, the limit is 0.
        val mx = max(0f, bmp.width * s * nz - cw) / 2f
        val my = max(0f, bmp.height * s * nz - ch) / 2f
        np = Offset(np.x.coerceIn(-mx, mx), np.y.coerceIn(-my, my))
        zoom.floatValue = nz
        // Near zoom 1 the pan is zeroed so that small float error cannot leave the image slightly
        // off-centre.
        pan.value = if (nz <= 1.001f) Offset.Zero else np
    }
}
