// Stand-in for ML Kit Object Detection (its engine cannot load on this JVM): only the members
// that Recognizer calls. One DetectedObject per connected region of pixels whose colour differs
// from the image's border colour, found on a downscaled copy; boxes are in the image's pixels.
package com.google.mlkit.vision.objects

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.SmallImage
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import java.io.Closeable

class DetectedObject(val boundingBox: Rect)

class ObjectDetector internal constructor() : Closeable {
    fun process(image: InputImage): Task<List<DetectedObject>> = Tasks.forResult(regions(SmallImage(image)))

    private fun regions(s: SmallImage): List<DetectedObject> {
        val seen = BooleanArray(s.w * s.h)
        val found = ArrayList<DetectedObject>()
        val stack = IntArray(s.w * s.h)
        for (i0 in seen.indices) {
            if (seen[i0] || !s.differs(i0)) continue
            var sp = 0; stack[sp++] = i0; seen[i0] = true
            var x1 = s.w; var y1 = s.h; var x2 = 0; var y2 = 0
            while (sp > 0) {
                val i = stack[--sp]; val x = i % s.w; val y = i / s.w
                x1 = minOf(x1, x); y1 = minOf(y1, y); x2 = maxOf(x2, x); y2 = maxOf(y2, y)
                for (n in intArrayOf(if (x > 0) i - 1 else -1, if (x < s.w - 1) i + 1 else -1,
                        if (y > 0) i - s.w else -1, if (y < s.h - 1) i + s.w else -1)) {
                    if (n >= 0 && !seen[n] && s.differs(n)) { seen[n] = true; stack[sp++] = n }
                }
            }
            val kx = s.src.width / s.w.toFloat(); val ky = s.src.height / s.h.toFloat()
            found += DetectedObject(Rect((x1 * kx).toInt(), (y1 * ky).toInt(),
                ((x2 + 1) * kx).toInt().coerceAtMost(s.src.width), ((y2 + 1) * ky).toInt().coerceAtMost(s.src.height)))
        }
        return found
    }

    override fun close() {}
}

object ObjectDetection {
    fun getClient(options: ObjectDetectorOptions) = ObjectDetector()
}
