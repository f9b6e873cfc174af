package ru.cymeno.englishkamera

const val COCO_THRESHOLD = 0.55f
const val CROP_THRESHOLD = 0.80f
/** Максимум стикеров на снимок. */
const val MAX_ITEMS = 8
const val CROP_PAD = 0.08f
const val BG_THRESHOLD = 0.85f
/** Минимальная площадь, чтобы рисовать стикер поверх. */
const val MIN_AREA = 0.03f
/** Минимальная площадь лица. */
const val FACE_MIN_AREA = 0.08f

/** Фоновые метки. */
val BG_LABELS = setOf(
    "sky","sunset","rainbow","forest","field","garden","beach","mountain","lake","river","road",
    "waterfall","sand","fog","desert","prairie","swamp","ice","glacier","flora","jungle","canyon",
    "cliff","lightning","storm","aurora","asphalt","soil","park"
)

/**
 * Every entry in SKY, GREENS and WATER also appears in BG_LABELS.
 */
internal val SKY = setOf("sky","sunset","rainbow","fog","lightning","storm","aurora")
internal val GREENS = setOf("forest","field","garden","flora","jungle","prairie","park","swamp")
internal val WATER = setOf("lake","river","waterfall","beach","glacier","ice")
