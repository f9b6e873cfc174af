/*
 * Runs a TensorFlow Lite detector on a bitmap and returns labelled boxes in that bitmap's pixel
 * coordinates. load() creates an instance; if a marker file is still present from a load that
 * never reached its finally block, load writes a disable file, and from then on it refuses to load
 * and reports this through status. detect() scales the frame to 640×640 and packs planar RGB
 * floats into reused buffers. It keeps the best class for each of 8400 candidates, filters by
 * OID_THRESHOLD, suppresses same-label overlaps and returns at most 30 hits.
 */
package ru.cymeno.englishkamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter

class OidDetector private constructor(
    private val tfl: Interpreter,
    private val names: List<String>
) {
    private val S = 640
    /**
     * Holds 640*640*3 floats at 4 bytes each, which is 4,915,200 bytes.
     */
    private val input: ByteBuffer =
        ByteBuffer.allocateDirect(1 * S * S * 3 * 4).order(ByteOrder.nativeOrder())
    /**
     * The 605 rows are 4 box values followed by 601 class scores.
     */
    private val out = Array(1) { Array(605) { FloatArray(8400) } }
    private val px = IntArray(S * S)

    /**
     * Serialises calls because input, out and px are shared across calls.
     */
    @Synchronized
    fun detect(bmp: Bitmap): List<OidHit> {
        val s = Bitmap.createScaledBitmap(bmp, S, S, true)
        s.getPixels(px, 0, S, 0, 0, S, S)
        input.rewind()
        val fb = input.asFloatBuffer()
        // вход по каналам: сначала все R, затем G, затем B
        for (c in 0..2) {
            // The shift is 16, 8 and 0 for R, G and B in an ARGB int, so c=1 extracts green.
            val shift = 16 - 8 * c
            for (p in px) {
                fb.put(((p shr shift) and 0xFF) / 255f)
            }
        }
        tfl.run(input, out)
        // выход [605][8400]: cx, cy, w, h в долях кадра, далее оценки классов
        val det = out[0]
        val raw = mutableListOf<OidHit>()
        for (i in 0 until 8400) {
            // Starting at 0 means a candidate whose scores are all ≤0 keeps cls -1 and falls below
            // the threshold.
            var score = 0f
            var cls = -1
            for (k in 4 until 605) {
                val v = det[k][i]
                if (v > score) {
                    cls = k - 4
                    score = v
                }
            }
            if (score < OID_THRESHOLD) continue
            // Classes beyond the label list length are dropped.
            if (cls !in names.indices) continue
            // Fractions are scaled to the original bitmap, not 640. For example, cx=0.5 and w=0.2
            // on a 1000-wide bitmap give a left edge of 400 and a right edge of 600.
            val cx = det[0][i] * bmp.width
            val cy = det[1][i] * bmp.height
            val bw = det[2][i] * bmp.width
            val bh = det[3][i] * bmp.height
            val hw = bw / 2
            val hh = bh / 2
            raw.add(OidHit(
                Rect((cx - hw).toInt().coerceAtLeast(0),
                     (cy - hh).toInt().coerceAtLeast(0),
                     (cx + hw).toInt().coerceAtMost(bmp.width),
                     (cy + hh).toInt().coerceAtMost(bmp.height)),
                names[cls], score))
        }
        // подавление дублей по IoU в пределах одного класса
        val kept = ArrayList<OidHit>()
        // Greedy suppression in which the higher score wins. Boxes with different labels may
        // overlap freely.
        for (h in raw.sortedByDescending { it.score }) {
            val dup = kept.any { it.label == h.label && iou(it.box, h.box) > 0.5f }
            if (!dup) kept.add(h)
        }
        return kept.take(30)
    }

    private fun iou(a: Rect, b: Rect): Float {
        val r = Rect()
        if (!r.setIntersect(a, b)) return 0f
        val inter = r.width().toFloat() * r.height()
        // Intersection over union. Two 10×10 boxes that share a 5×10 strip give 50/150≈0.33, so
        // both are kept.
        return inter / (a.width().toFloat() * a.height() + b.width().toFloat() * b.height() - inter)
    }

    fun close() { runCatching { tfl.close() } }

    companion object {
        /**
         * Volatile so other threads see the latest load outcome.
         */
        @Volatile var status: String = "не загружен"

        @Throws(IOException::class)
        fun load(ctx: Context): OidDetector? {
            val disabled = File(ctx.filesDir, "oid_disabled")
            val marker = File(ctx.filesDir, "oid_loading.marker")
            if (disabled.exists()) { status = "отключён после сбоя"; return null }
            // Only a load that died before its finally block leaves the marker behind, so the
            // detector is then disabled permanently.
            if (marker.exists()) {
                disabled.writeText("native crash while loading oid.tflite")
                marker.delete()
                status = "отключён после сбоя"; return null
            }
            marker.writeText("1")
            return try {
                val names = ctx.assets.open("oid_labels.txt").bufferedReader().readLines()
                    .map { it.trim() }.filter { it.isNotEmpty() }
                val model = ModelFiles.get(ctx, "oid.tflite")
                OidDetector(
                    Interpreter(model, Interpreter.Options().setNumThreads(4)),
                    names).also { status = "ok" }
            } catch (t: Throwable) {
                // Errors are logged and turned into null instead of being rethrown.
                status = "ошибка: ${t.message}"; CrashLog.write(ctx, "OID init failed (не фатально)", t); null
            } finally {
                marker.delete()
            }
        }
    }
}

/** Слишком общие ярлыки OID. */
val OID_GENERIC = setOf(
    "animal", "clothing", "furniture", "land vehicle", "mammal", "tool",
    "food", "vehicle", "plant", "person", "fashion accessory", "home appliance",
    "kitchen appliance", "kitchenware", "kitchen utensil", "sports equipment",
    "office supplies", "personal care", "bathroom accessory", "container",
    "invertebrate", "marine invertebrates", "marine mammal", "carnivore",
    "reptile", "auto part", "weapon", "snack", "baked goods", "dairy product",
    "seafood", "fast food", "drink", "luggage and bags", "medical equipment",
    "plumbing fixture", "hiking equipment", "bowling equipment",
    "musical instrument", "human body", "footwear", "tree", "building",
)

/** Минимальная оценка класса для попадания в результат детектора. */
const val OID_THRESHOLD = 0.35f
