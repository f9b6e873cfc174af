package ru.cymeno.englishkamera

import android.graphics.PointF
import android.graphics.Rect

/** Один найденный предмет на кадре.
 *  [outline] — контур объекта, может отсутствовать. */
data class Found(
    val box: Rect?,
    val point: PointF,
    val entry: Entry,
    val enLabel: String,
    val conf: Float,
    val points: List<PointF> = listOf(point),
    val outline: FloatArray? = null
)
