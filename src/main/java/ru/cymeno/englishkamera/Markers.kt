/*
 * Draws a frame's findings as labelled stickers over an image shown in the same view. The view
 * size and the frame size give a scale s, and map turns frame coordinates into view coordinates,
 * applying centring, zoom around the view centre, and pan. Each finding's box, first point and
 * outline are shifted into the band between the insets and handed to Placement. Placement returns
 * sticker centres, and each title is measured into a pill-shaped Sticker. Stickers are ordered
 * with MarkerSortComparator. The Canvas draws them in that order, and taps are hit-tested in
 * reverse, so the sticker drawn on top wins.
 */
package ru.cymeno.englishkamera

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.max
import kotlin.math.min

/** Стикер на экране: индекс находки, рамка стикера и его подпись. */
private class Sticker(val index: Int, val rect: Rect, val text: TextLayoutResult)

/**
 * Находки кадра поверх картинки. Координаты кадра (frame.w × frame.h) отображаются так же, как
 * показана картинка под ними: вписана (ContentScale.Fit) или, при [fill], заполняет вид с обрезкой
 * (как FILL_CENTER превью камеры), по центру, затем масштаб [zoom] вокруг центра вида и сдвиг [pan].
 * Стикеры не ставятся в полосы [topInset] и [bottomInset] (px) у краёв вида. Тап по стикеру —
 * [onSelect]; при [zoomable] щипок и перетаскивание — [onTransform] (центроид, изменение зума,
 * сдвиг), двойной тап — [onReset].
 */
@Composable
fun Markers(
    frame: Frame, selected: Int, topInset: Float, onSelect: (Int) -> Unit, zoomable: Boolean,
    zoom: Float, pan: Offset, onTransform: (Offset, Float, Offset) -> Unit, onReset: () -> Unit,
    fill: Boolean, bottomInset: Float,
) {
    val measurer = rememberTextMeasurer()
    /**
     * Zero until the first layout, so s is 0 and no stickers exist on the first pass.
     * onSizeChanged then triggers the real layout.
     */
    var size by remember { mutableStateOf(IntSize.Zero) }
    val r = with(LocalDensity.current) { 18.dp.toPx() }
    val pad = with(LocalDensity.current) { 8.dp.toPx() }
    val cw = size.width.toFloat(); val ch = size.height.toFloat()
    /**
     * Fill uses the larger ratio and crops, fit uses the smaller and letterboxes. For a 400×300
     * frame in a 300×300 view, fit gives s=0.75 (a 300×225 image, 37.5 px bars top and bottom) and
     * fill gives s=1 (50 px cropped on each side).
     */
    val s = if (frame.w <= 0 || frame.h <= 0) 0f
        else if (fill) max(cw / frame.w, ch / frame.h) else min(cw / frame.w, ch / frame.h)
    /**
     * First centres the s-scaled frame, then scales by zoom around the view centre, then adds pan.
     * In the fit example with zoom 1, x=0 maps to 150+(0+0−150)·1 = 0, the left edge.
     */
    fun map(x: Float, y: Float) = Offset(
        cw / 2 + ((cw - frame.w * s) / 2 + x * s - cw / 2) * zoom + pan.x,
        ch / 2 + ((ch - frame.h * s) / 2 + y * s - ch / 2) * zoom + pan.y)
    /**
     * Outlines are flat x,y arrays. Even slots get the mapped x and odd slots the mapped y; a
     * trailing lone value is paired with y=0.
     */
    fun mapAll(o: FloatArray) = FloatArray(o.size) { i ->
        if (i % 2 == 0) map(o[i], o.getOrElse(i + 1) { 0f }).x else map(o[i - 1], o[i]).y }

    val outlines = frame.items.map { it.outline?.let(::mapAll) }
    /**
     * Placement below reads points[i][0], so every item needs at least one point.
     */
    val points = frame.items.map { f -> f.points.map { map(it.x, it.y) } }
    val stickers = if (s == 0f) emptyList() else {
        // Placement works in the band between the insets, so its y is shifted by topInset.
        val items = frame.items.mapIndexed { i, f ->
            val box = f.box?.let { b ->
                val a = map(b.left.toFloat(), b.top.toFloat()); val c = map(b.right.toFloat(), b.bottom.toFloat())
                // Box corners are mapped to the view, and their y values are moved into band
                // coordinates.
                floatArrayOf(a.x, a.y - topInset, c.x, c.y - topInset)
            }
            // The anchor is the item's first point. Only the odd, y slots of the outline are
            // shifted; x stays as mapped.
            PItem(box, points[i][0].x, points[i][0].y - topInset,
                outlines[i]?.let { o -> FloatArray(o.size) { k -> if (k % 2 == 1) o[k] - topInset else o[k] } })
        }
        // The band height is the view height minus both insets. Placement yields (index, x, y),
        // with y in band coordinates.
        Placement.place(items, cw, ch - topInset - bottomInset, r).map { (i, x, y) ->
            val t = measurer.measure(frame.items[i].entry.title, TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold))
            // The half sizes pad the text by pad on the sides and pad/2 on top and bottom.
            val hw = t.size.width / 2f + pad; val hh = t.size.height / 2f + pad / 2
            // Adding topInset back returns the sticker to view coordinates.
            Sticker(i, Rect(x - hw, y + topInset - hh, x + hw, y + topInset + hh), t)
        }
    }
    /**
     * Sorted as index–sticker pairs so the comparator can see which index is selected. Later
     * entries are drawn later, so they sit on top.
     */
    val drawn = stickers.map { it.index to it }.sortedWith(MarkerSortComparator(selected)).map { it.second }
    /**
     * pointerInput lambdas are not restarted on recomposition, so they read the latest stickers
     * and callbacks through these states.
     */
    val onTop by rememberUpdatedState(drawn.asReversed())
    val select by rememberUpdatedState(onSelect)
    val transform by rememberUpdatedState(onTransform)
    val reset by rememberUpdatedState(onReset)

    var mod = Modifier.fillMaxSize().onSizeChanged { size = it }
        .semantics { contentDescription = stickers.joinToString { frame.items[it.index].entry.title } }
        .pointerInput(zoomable) {
        // With no double-tap handler, as in the live view, single taps are reported without
        // waiting for a possible second tap.
        detectTapGestures(onDoubleTap = if (zoomable) { _ -> reset() } else null,
            onTap = { p -> onTop.firstOrNull { it.rect.contains(p) }?.let { select(it.index) } })
    }
    /**
     * detectTransformGestures gives (centroid, pan, zoom, rotation). The callback gets (centroid,
     * zoom, pan) and rotation is dropped.
     */
    if (zoomable) mod = mod.pointerInput(Unit) { detectTransformGestures { c, p, z, _ -> transform(c, z, p) } }
    Canvas(mod) {
        for (st in drawn) {
            val on = st.index == selected
            val line = if (on) TEAL else AMBER
            outlines[st.index]?.let { o ->
                var k = 0
                // Read as separate segments, four values (x1,y1,x2,y2) each. A remainder shorter
                // than four values is not drawn.
                while (k + 3 < o.size) { drawLine(line, Offset(o[k], o[k + 1]), Offset(o[k + 2], o[k + 3]), 2.dp.toPx()); k += 4 }
            }
            for (p in points[st.index]) {
                // The leader line runs from the sticker centre to each point and is drawn before
                // the pill, so the pill covers its start.
                drawLine(line, st.rect.center, p, 2.dp.toPx())
                drawCircle(Color.White, 6.dp.toPx(), p)
                drawCircle(line, 4.dp.toPx(), p)
            }
            // A radius of half the height makes the rectangle a pill.
            val corner = CornerRadius(st.rect.height / 2)
            drawRoundRect(if (on) TEAL else Color.White, st.rect.topLeft, st.rect.size, corner)
            drawRoundRect(line, st.rect.topLeft, st.rect.size, corner, style = Stroke(2.dp.toPx()))
            drawText(st.text, if (on) Color.White else INK,
                Offset(st.rect.center.x - st.text.size.width / 2f, st.rect.center.y - st.text.size.height / 2f))
        }
    }
}
