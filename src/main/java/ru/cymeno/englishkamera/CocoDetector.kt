/*
 * Runs a TensorFlow Lite COCO detector: the constructor maps output tensors to boxes, classes,
 * scores and count once, and detect fills reused 320x320 input buffers, runs the model, then turns
 * up to 25 raw results into labeled pixel rectangles, keeping the best eight.
 */
package ru.cymeno.englishkamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import java.nio.ByteBuffer
import org.tensorflow.lite.Interpreter

/** Детектор объектов COCO, вход 320x320. Класс берётся из coco_labels.txt по
 *  индексу из модели, метки "???" пропускаются. Выходные тензоры определяются
 *  по форме: 3 измерения — рамки, не больше 1 — количество; из остальных
 *  классы и оценки различаются по номеру в имени тензора. */
class CocoDetector private constructor(
    private val tfl: Interpreter,
    private val names: List<String>,
) {
    data class Det(val box: Rect, val label: String, val score: Float)

    private val S = 320
    private val inp = TfUtil.direct(S * S * 3)
    private val px = IntArray(S * S)
    private val boxes = arrayOf(Array(25) { FloatArray(4) })
    private val classes = arrayOf(FloatArray(25))
    private val scores = arrayOf(FloatArray(25))
    private val count = FloatArray(1)

    private val iB: Int; private val iN: Int; private val iC: Int; private val iS: Int

    init {
        var b = -1; var n = -1
        val cand = mutableListOf<Pair<Int, String>>()
        for (i in 0 until tfl.outputTensorCount) {
            val t = tfl.getOutputTensor(i)
            when {
                t.shape().size == 3 -> b = i
                t.shape().size <= 1 -> n = i
                else -> cand += i to t.name()
            }
        }
        // Tensor names ending in a higher number come first, so with names ending :1 and :2 the :2
        // tensor becomes classes and :1 becomes scores; a name without a number ranks as 0, and
        // fewer than two candidates fails on ord[1].
        val ord = cand.sortedByDescending { it.second.substringAfterLast(':').toIntOrNull() ?: 0 }
        iB = b; iN = n; iC = ord[0].first; iS = ord[1].first
    }

    @Synchronized
    fun detect(bmp: Bitmap): List<Det> {
        TfUtil.rgbU8(bmp, S, S, inp, px)
        tfl.runForMultipleInputsOutputs(
            arrayOf(inp),
            mapOf<Int, Any>(iB to boxes, iC to classes, iS to scores, iN to count)
        )
        val res = ArrayList<Det>()
        // The model's reported count is capped at 25, the size of the output arrays.
        for (i in 0 until minOf(25, count[0].toInt())) {
            val s = scores[0][i]
            if (s < COCO_THRESHOLD) continue
            val cls = names.getOrNull(classes[0][i].toInt())
            if (cls.isNullOrBlank() || cls == "???") continue
            val b = boxes[0][i]; val bw = bmp.width; val bh = bmp.height
            // Boxes are read as normalized ymin, xmin, ymax, xmax: [0.1, 0.2, 0.5, 0.6] on a
            // 640x480 bitmap gives Rect(128, 48, 384, 240), clamped to the bitmap.
            res += Det(
                Rect((b[1] * bw).toInt().coerceAtLeast(0), (b[0] * bh).toInt().coerceAtLeast(0),
                     (b[3] * bw).toInt().coerceAtMost(bw), (b[2] * bh).toInt().coerceAtMost(bh)),
                cls, s
            )
        }
        // Kept detections are ordered by score and cut to eight.
        return res.sortedByDescending { it.score }.take(8)
    }

    fun close() { runCatching { tfl.close() } }

    companion object {
        fun create(ctx: Context) = CocoDetector(
            Interpreter(
                ModelFiles.get(ctx, "coco.tflite"),
                Interpreter.Options().setNumThreads(2)
            ),
            TfUtil.labels(ctx, "coco_labels.txt")
        )
    }
}
