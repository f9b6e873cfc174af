/*
 * Wraps a TensorFlow Lite ImageNet model: load builds it once behind a crash guard, and top scales
 * a bitmap into reused input buffers, runs the model and returns the best label with its
 * confidence. Because those buffers are shared, top is synchronized.
 */
package ru.cymeno.englishkamera

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.nio.ByteBuffer
import org.tensorflow.lite.Interpreter

/** Классификатор ImageNet, 1000 классов, вход 224x224. Выход — uint8. */
class Classifier private constructor(
    private val c: Interpreter,
    private val names: List<String>,
) {
    private val inp = TfUtil.direct(224 * 224 * 3)
    private val px = IntArray(224 * 224)
    private val out = arrayOf(ByteArray(1000))

    @Synchronized
    fun top(bmp: Bitmap): Pair<String, Float>? = runCatching {
        TfUtil.rgbU8(bmp, 224, 224, inp, px)
        c.run(inp, out)
        val o = out[0]
        var best = 0
        // Bytes are compared as unsigned 0..255; the strict comparison keeps the lowest index on
        // ties.
        for (i in 1 until 1000) if (o[i].toInt() and 255 > o[best].toInt() and 255) best = i
        // Dividing by 256 caps confidence at 255/256; passing 0.6 needs a raw score of 154
        // (0.602), since 153 gives 0.598.
        val conf = (o[best].toInt() and 255) / 256f
        if (conf >= IN_THRESHOLD) names.getOrNull(best)?.let { it to conf } else null
    }.getOrNull()

    fun close() = runCatching { c.close() }

    companion object {
        @Volatile var status: String = "не загружен"

        fun load(ctx: Context): Classifier? {
            val dead = File(ctx.filesDir, "in_disabled")
            val marker = File(ctx.filesDir, "in_loading.marker")
            if (dead.exists()) { status = "отключён после сбоя"; return null }
            // Маркер остался от прошлой загрузки — значит, процесс упал при её выполнении
            if (marker.exists()) { dead.writeText("native crash while loading imagenet.tflite"); marker.delete(); status = "отключён после сбоя"; return null }
            // The marker exists only while the interpreter is being built and is removed in
            // finally; if the process dies natively it survives, the next load turns it into
            // in_disabled, and every later load then returns null.
            return try {
                marker.writeText("1")
                val c = Interpreter(
                    ModelFiles.get(ctx, "imagenet.tflite"),
                    Interpreter.Options().setNumThreads(2)
                )
                Classifier(c, TfUtil.labels(ctx, "imagenet_labels.txt")).also { status = "ok" }
            } catch (t: Throwable) {
                status = "ошибка: $t"
                CrashLog.write(ctx, "Classifier init failed (не фатально)", t)
                null
            } finally {
                marker.delete()
            }
        }
    }
}

/** Минимальная уверенность классификатора для выдачи результата. */
const val IN_THRESHOLD = 0.6f
