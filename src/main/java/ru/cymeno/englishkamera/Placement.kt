/*
 * Places one sticker per item inside its shape, visiting items from smallest box area to largest
 * so that small objects claim space first. For each item it scores the base point and an 11×11
 * grid over the item's bounds, then keeps the best one. Stickers already in result lower the
 * scores of later candidates, so the visiting order changes the output.
 */
package ru.cymeno.englishkamera

import kotlin.math.hypot

object Placement {

    private fun simplify(o: FloatArray): FloatArray = o

    /**
     * Even-odd ray cast that reads the outline as separate segments (x1, y1, x2, y2). Each segment
     * that straddles y and crosses to the right of x flips the result.
     */
    private fun inside(o: FloatArray, x: Float, y: Float): Boolean {
        var c = false
        var i = 0
        while (i + 3 < o.size) {
            val x1 = o[i]; val y1 = o[i + 1]; val x2 = o[i + 2]; val y2 = o[i + 3]
            if ((y1 > y) != (y2 > y)) {
                val xt = x1 + (y - y1) * (x2 - x1) / (y2 - y1)
                if (xt > x) c = !c
            }
            i += 4
        }
        return c
    }

    private fun edgeDist(o: FloatArray, x: Float, y: Float): Float {
        // Samples at most about 300 segment starts. With 4800 floats the stride is 16, so only
        // every fourth segment start is measured, and distance is to those points only.
        val stride = maxOf(4, o.size / 4 / 300 * 4)
        var d = Float.MAX_VALUE
        var i = 0
        while (i + 3 < o.size) {
            d = minOf(d, hypot((o[i] - x).toDouble(), (o[i + 1] - y).toDouble()).toFloat())
            i += stride
        }
        return d
    }

    /** Площадь рамки объекта; без рамки — Float.MAX_VALUE. */
    private fun area(it: PItem) = it.box?.let { b -> (b[2] - b[0]) * (b[3] - b[1]) }
        ?: Float.MAX_VALUE

    /**
     * Размещает стикеры: точка внутри объекта, ближе к базовой точке, подальше от краёв,
     * других объектов и уже размещённых стикеров.
     * Возвращает список (индекс, x, y), отсортированный по индексу.
     */
    fun place(
        items: List<PItem>, w: Float, h: Float, r: Float, margin: Float = r
    ): List<Triple<Int, Float, Float>> {
        val result = ArrayList<Triple<Int, Float, Float>>()
        // Items without a box sort last with Float.MAX_VALUE.
        val order = items.indices.sortedBy { i ->
            if (items[i].box != null) area(items[i]) else Float.MAX_VALUE
        }
        for (i in order) {
            val it = items[i]
            // Bounds come from the box, else from the outline's even-index x and odd-index y
            // values, else a 2r square around the base point.
            val bb = it.box?.let { j -> listOf(j[0], j[1], j[2], j[3]) } ?: (when {
                it.outline != null && it.outline.size >= 4 -> {
                    val xs = it.outline.filterIndexed { k, _ -> k % 2 == 0 && k + 1 < it.outline.size }
                    val ys = it.outline.filterIndexed { k, _ -> k % 2 == 1 }
                    listOf(xs.min(), ys.min(), xs.max(), ys.max())
                }
                else -> listOf(it.px - r, it.py - r, it.px + r, it.py + r)
            })
            val x1 = bb[0]; val y1 = bb[1]; val x2 = bb[2]; val y2 = bb[3]

            val cand = ArrayList<Pair<Float, Float>>()
            cand.add(it.px to it.py)
            // Together with the base point, this gives 122 candidates.
            val gx = 11; val gy = 11
            for (gyi in 0 until gy) for (gxi in 0 until gx) {
                cand.add(x1 + (x2 - x1) * (gxi + 0.5f) / gx to y1 + (y2 - y1) * (gyi + 0.5f) / gy)
            }

            var best: Pair<Float, Float>? = null
            var bestS = -Float.MAX_VALUE
            for ((cx0, cy0) in cand) {
                // maxOf keeps the range non-empty when the frame is smaller than two margins,
                // which coerceIn would reject.
                val cx = cx0.coerceIn(margin, maxOf(margin, w - margin))
                val cy = cy0.coerceIn(margin, maxOf(margin, h - margin))
                var s = if (contains(it, cx, cy)) 0f else -1000f

                for ((j2, it2) in items.withIndex()) {
                    if (j2 == i || !contains(it2, cx, cy)) continue
                    // A point inside another item that is no larger costs 400, but only 60 when
                    // that item is larger.
                    s -= if (area(it2) <= area(it)) 400f else 60f
                }

                for ((_, qx, qy) in result) {
                    val d = hypot(qx - cx, qy - cy)
                    val need = 2.3f * r
                    // With r = 10, need is 23, so a sticker 13 away costs 300 + 10·10 = 400.
                    if (d < need) s -= 300f + (need - d) * 10f
                }

                val edge = when {
                    it.box != null -> minOf(cx - x1, x2 - cx, cy - y1, y2 - cy)
                    it.outline != null -> edgeDist(it.outline, cx, cy)
                    else -> r
                }
                // Distance from the edge helps only up to 3r.
                s += minOf(edge, 3f * r) * 2f

                val dist = hypot(cx - it.px, cy - it.py)
                // The distance is scaled by the larger bound side, so an offset of one full side
                // costs 40.
                s -= dist / maxOf(1f, maxOf(x2 - x1, y2 - y1)) * 40f

                // Because the comparison is strict, ties keep the earlier candidate, so the base
                // point wins them.
                if (s > bestS) { bestS = s; best = cx to cy }
            }
            val final = best ?: (it.px to it.py)  // подстраховка
            result.add(Triple(i, final.first, final.second))
        }
        return result.sortedBy { it.first }
    }

    private fun contains(it: PItem, x: Float, y: Float): Boolean {
        it.box?.let { b -> return x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3] }
        val o = it.outline ?: return false
        return inside(o, x, y)
    }
}
