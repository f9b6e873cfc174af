/*
 * Runs a TFLite segmentation model on a bitmap scaled to an S×S grid and turns its per-pixel class
 * ids into named regions. For each class it keeps only the largest 4-connected patch. It drops
 * patches whose name is not in SEG_CLASSES or that cover less than SEG_MIN_AREA of the grid. Each
 * surviving region gets a representative pixel and boundary segments in bitmap coordinates, and
 * the list is sorted by area. The input and output buffers are reused by every call, so regions is
 * synchronized. load uses marker files so that a native crash while building the interpreter
 * disables the model on later launches.
 */
package ru.cymeno.englishkamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import java.io.File
import org.tensorflow.lite.Interpreter

class Segmenter private constructor(
    private val seg: Interpreter,
    private val names: List<String>,
) {
    fun close() = runCatching { seg.close() }
    private val S = 513
    /**
     * Holds S×S×3 floats at 4 bytes each and is refilled on every call.
     */
    private val inp = TfUtil.direct(4 * S * S * 3)
    private val px = IntArray(S * S)
    /**
     * Holds S×S 32-bit values, which are read back as integer class ids.
     */
    private val outB = TfUtil.direct(4 * S * S)

    @Synchronized
    fun regions(bmp: Bitmap): List<SegRegion> {
        // Mean and std of 127.5 map channel 0 to -1 and channel 255 to 1.
        TfUtil.rgbF(bmp, S, S, inp, px, 127.5f, 127.5f)
        outB.rewind()
        seg.run(inp, outB)
        outB.rewind()
        val ids = outB.asIntBuffer()
        val labels = IntArray(S * S) { ids[it] }
        // Keeps only the text before the first ';', trimmed and lowercased, so "Tree; x" becomes
        // "tree"; the index in this list equals the label id.
        val clsName = names.map { it.substringBefore(';').trim().lowercase() }

        val visited = BooleanArray(S * S)
        val comps = mutableMapOf<Int, IntArray>() // label -> largest component
        // A pixel is marked visited when it is pushed, so each pixel enters the stack at most once
        // and S×S slots are enough.
        val stack = IntArray(S * S)
        for (i0 in 0 until S * S) {
            if (visited[i0]) continue
            val lab = labels[i0]
            var sp = 0
            stack[sp++] = i0; visited[i0] = true
            val comp = ArrayList<Int>()
            while (sp > 0) {
                val i = stack[--sp]; comp.add(i)
                val x = i % S
                val y = i / S
                fun tryPush(n: Int) {
                    if (!visited[n] && labels[n] == lab) {
                        visited[n] = true; stack[sp++] = n
                    }
                }
                // The x checks stop wrapping across rows; without them, i-1 at x=0 would reach the
                // last pixel of the previous row.
                if (x > 0) tryPush(i - 1)
                if (x < S - 1) tryPush(i + 1)
                if (y > 0) tryPush(i - S)
                if (y < S - 1) tryPush(i + S)
            }
            val cur = comps[lab]
            if ((cur?.size ?: 0) < comp.size) comps[lab] = comp.toIntArray()
        }
        val total = S * S
        val result = ArrayList<SegRegion>()
        for ((lab, comp) in comps) {
            // Label ids with no matching line, or with names missing from SEG_CLASSES, are
            // skipped.
            val name = clsName.getOrNull(lab) ?: continue
            val en = SEG_CLASSES[name] ?: continue
            val area = comp.size.toFloat() / total
            // With S=513 the grid has 263169 pixels, so 0.04 requires at least 10527 pixels.
            if (area < SEG_MIN_AREA) continue
            // центроид + "медоид" (реальный пиксель компоненты ближе всего к центру)
            var cx = 0.0
            var cy = 0.0
            for (i in comp) {
                cx += i % S; cy += i / S
            }
            cx /= comp.size; cy /= comp.size
            // The chosen pixel always lies inside the patch, even when the centroid falls outside
            // it, for example in a ring-shaped region.
            val med = comp.minBy { i -> val dx = i % S - cx; val dy = i / S - cy; dx * dx + dy * dy }
            // маска → контур (отрезки границы, для рисования)
            val mask = BooleanArray(S * S)
            for (i in comp) mask[i] = true
            val sx = bmp.width / S.toFloat()
            val sy = bmp.height / S.toFloat()
            val edges = outline(mask, S, S, sx, sy)
            result.add(
                SegRegion(
                    en, PointF((med % S + 0.5f) * bmp.width / S, (med / S + 0.5f) * bmp.height / S),
                    area, edges
                )
            )
        }
        return result.sortedByDescending { it.area }
    }

    // marching squares: отрезки границы маски (x1, y1, x2, y2), масштабированные на kx/ky
    private fun outline(m: BooleanArray, w: Int, h: Int, kx: Float, ky: Float): FloatArray {
        val out = ArrayList<Float>()
        // Returns false outside the grid, so the border cells close outlines of regions that touch
        // the edge.
        fun v(x: Int, y: Int) = x >= 0 && x < w && y >= 0 && y < h && m[y * w + x]
        fun add(x1: Float, y1: Float, x2: Float, y2: Float) {
            // Each segment takes four floats, shifted to pixel centres and scaled to bitmap
            // pixels.
            out.add((x1 + 0.5f) * kx); out.add((y1 + 0.5f) * ky)
            out.add((x2 + 0.5f) * kx); out.add((y2 + 0.5f) * ky)
        }
        fun e(a: Pair<Float, Float>, b: Pair<Float, Float>) = add(a.first, a.second, b.first, b.second)
        // Starting at -1 includes the 2×2 cells that straddle the left and top borders.
        for (y in -1 until h) {
            for (x in -1 until w) {
                // Corner bits are top-left 8, top-right 4, bottom-right 2 and bottom-left 1; only
                // the top-left set gives 8, which emits left→top.
                val c = (if (v(x, y)) 8 else 0) or (if (v(x + 1, y)) 4 else 0) or
                        (if (v(x + 1, y + 1)) 2 else 0) or (if (v(x, y + 1)) 1 else 0)
                val fx = x.toFloat()
                val fy = y.toFloat()
                val top = (fx + 0.5f) to fy
                val right = (fx + 1f) to (fy + 0.5f)
                val bottom = (fx + 0.5f) to (fy + 1f)
                val left = fx to (fy + 0.5f)
                // Codes 0 and 15 emit nothing, complementary codes share one segment, and the
                // saddles 5 and 10 emit two.
                when (c) {
                    1, 14 -> e(left, bottom)
                    2, 13 -> e(bottom, right)
                    3, 12 -> e(left, right)
                    4, 11 -> e(top, right)
                    5 -> { e(left, top); e(bottom, right) }
                    6, 9 -> e(top, bottom)
                    7, 8 -> e(left, top)
                    10 -> { e(top, right); e(left, bottom) }
                }
            }
        }
        return out.toFloatArray()
    }

    companion object {
        @Volatile
        var status: String = "не загружен"

        // краш в нативном коде при загрузке модели не ловится try-catch — маркер/флаг переживает смерть процесса
        fun load(ctx: Context): Segmenter? {
            val flag = File(ctx.filesDir, "seg_disabled")
            val marker = File(ctx.filesDir, "seg_loading.marker")
            if (flag.exists()) {
                status = "отключён после сбоя"; return null
            }
            // A leftover marker means the previous load never reached finally, so the process died
            // during load; the flag then disables loading permanently.
            if (marker.exists()) {
                flag.writeText("native crash while loading ade20k.tflite")
                marker.delete(); status = "отключён после сбоя"; return null
            }
            return try {
                // The marker is written before native construction and deleted in finally, so only
                // a process death leaves it behind.
                marker.writeText("1")
                val interp = Interpreter(
                    ModelFiles.get(ctx, "ade20k.tflite"),
                    Interpreter.Options().setNumThreads(2)
                )
                Segmenter(interp, TfUtil.labels(ctx, "ade20k_labels.txt")).also { status = "ok" }
            } catch (t: Throwable) {
                status = "ошибка: $t"
                CrashLog.write(ctx, "Segmenter init failed (не фатально)", t)
                null
            } finally {
                marker.delete()
            }
        }
    }
}

/**
 * A fraction of the S×S model grid, not of the bitmap.
 */
const val SEG_MIN_AREA = 0.04f

/**
 * Keys are normalized label names and values are the output words; "earth" and "land" both map to
 * "earth", so two regions can share a name.
 */
val SEG_CLASSES = mapOf(
    "sky" to "sky", "tree" to "tree", "grass" to "grass", "water" to "water",
    "sea" to "sea", "river" to "river", "lake" to "lake", "field" to "field",
    "mountain" to "mountain", "hill" to "hill", "road" to "road", "sand" to "sand",
    "rock" to "rock", "flower" to "flower", "plant" to "plant", "palm" to "palm",
    "earth" to "earth", "land" to "earth", "floor" to "floor", "ceiling" to "ceiling",
    "wall" to "wall", "windowpane" to "windowpane", "door" to "door", "house" to "house",
    "building" to "building", "path" to "path", "sidewalk" to "sidewalk", "fence" to "fence",
    "bridge" to "bridge", "waterfall" to "waterfall", "rug" to "rug", "curtain" to "curtain",
    "mirror" to "mirror", "painting" to "painting", "lamp" to "lamp", "snow" to "snow",
    "cloud" to "cloud",
)
