// Stand-in for ML Kit Image Labeling (not served here): only the members that Recognizer calls.
// Each pixel that differs from the image's border colour (all pixels when none does) gets the
// nearest of a short list of basic colour names; the one label is the most frequent name, with
// its share as confidence, kept only at or above the options' confidence threshold.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.SmallImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.io.Closeable

class ImageLabel(val text: String, val confidence: Float)

class ImageLabeler internal constructor(private val options: ImageLabelerOptions) : Closeable {
    fun process(image: InputImage): Task<List<ImageLabel>> {
        val s = SmallImage(image)
        val fg = s.px.indices.filter { s.differs(it) }.ifEmpty { s.px.indices.toList() }
        val (name, count) = fg.groupingBy { nearest(s.px[it]) }.eachCount().maxBy { it.value }
        val conf = count / fg.size.toFloat()
        return Tasks.forResult(if (conf >= options.confidenceThreshold)
            listOf(ImageLabel(name, conf)) else emptyList())
    }

    private fun nearest(p: Int) = COLOURS.minBy { (_, c) ->
        val dr = (p shr 16 and 255) - c[0]; val dg = (p shr 8 and 255) - c[1]; val db = (p and 255) - c[2]
        dr * dr + dg * dg + db * db
    }.key

    override fun close() {}

    private companion object {
        val COLOURS = linkedMapOf(
            "red" to intArrayOf(230, 30, 30), "orange" to intArrayOf(250, 140, 20),
            "yellow" to intArrayOf(250, 220, 40), "green" to intArrayOf(40, 170, 60),
            "blue" to intArrayOf(30, 90, 220), "purple" to intArrayOf(140, 60, 180),
            "pink" to intArrayOf(250, 150, 190), "brown" to intArrayOf(140, 85, 40),
            "black" to intArrayOf(20, 20, 20), "white" to intArrayOf(245, 245, 245),
            "gray" to intArrayOf(128, 128, 128))
    }
}

object ImageLabeling {
    fun getClient(options: ImageLabelerOptions) = ImageLabeler(options)
}
