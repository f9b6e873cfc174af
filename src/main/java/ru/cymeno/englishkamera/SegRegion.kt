package ru.cymeno.englishkamera

import android.graphics.PointF

/** Регион сегментации: ключ, точка, площадь и контур. */
data class SegRegion(val key: String, val point: PointF, val area: Float, val outline: FloatArray)
