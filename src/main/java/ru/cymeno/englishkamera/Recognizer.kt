package ru.cymeno.englishkamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import java.io.File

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

/**
 * Офлайн-конвейер распознавания, до 8 находок за кадр:
 *   1) COCO-детектор — рамки с классами из EN-словаря.
 *   2) Open Images-детектор — обобщённые классы (OID_GENERIC) отбрасываются, если их рамку
 *      уже перекрывает конкретный класс или принятая находка; их уверенность понижается.
 *   3) ML Kit Object Detection — рамки без класса; crop классифицирует ML Kit Image Labeling
 *      (порог ≥0.8), а если он ничего не нашёл в словаре — ImageNet-классификатор.
 *   4) Лицо (Face Detection + landmarks) — face/eye/nose/mouth/cheek/ear как точки.
 *   5) Сегментатор — области без рамки (кеш обновляется раз в segEvery кадров).
 *   6) ImageNet-класс всего кадра.
 *   7) ML Kit Image Labeling всего кадра — фоновые ярлыки без рамки, точка ставится
 *      в самую «свободную» клетку сетки 4×4.
 * Слои дедуплицируются по рамкам и по title словаря, лимит 8.
 */
class Recognizer(ctx: Context, private val dict: Dictionary, stream: Boolean) {
    private val labeler = ImageLabeling.getClient(
        ImageLabelerOptions.Builder().setConfidenceThreshold(CROP_THRESHOLD).build())
    // детектор рамок без классификации, несколько объектов за кадр
    private val mlDet = ObjectDetection.getClient(
        ObjectDetectorOptions.Builder()
            .setDetectorMode(if (stream) ObjectDetectorOptions.STREAM_MODE else ObjectDetectorOptions.SINGLE_IMAGE_MODE)
            .enableMultipleObjects().build())
    private val faces = runCatching { FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            // быстрый режим в потоке, точный — для одиночного снимка
            .setPerformanceMode(if (stream) FaceDetectorOptions.PERFORMANCE_MODE_FAST
                else FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setMinFaceSize(0.15f).build()) }.getOrNull()
    // COCO грузится с защитой от нативного краша: см. loadCoco
    private val coco = loadCoco(ctx)
    private val oid = OidDetector.load(ctx)
    private val segm = Segmenter.load(ctx)
    private val inet = Classifier.load(ctx)
    private val segEvery = if (stream) 3 else 1   // в потоке сегментатор обновляется каждый 3-й кадр
    private var segCache: List<SegRegion> = emptyList()
    // последний ImageNet-класс всего кадра; обновляется в ритме segEvery
    private var inCache: Pair<String, Float>? = null
    private var frameNo = 0

    fun close() {
        // Each close is wrapped separately so a failing client doesn't stop the rest from closing.
        runCatching { labeler.close() }
        runCatching { mlDet.close() }
        runCatching { faces?.close() }
        runCatching { coco?.close() }
        oid?.close()
        segm?.close()
        inet?.close()
    }

    private fun area(r: Rect) = r.width().toFloat() * r.height()

    private fun iou(a: Rect, b: Rect): Float {
        // The return inside the inline apply leaves iou with 0 when the rects don't overlap. This
        // also keeps the union denominator from being used for disjoint boxes.
        val inter = Rect().apply { if (!setIntersect(a, b)) return 0f }.let { area(it) }
        return inter / (area(a) + area(b) - inter)
    }

    private fun center(r: Rect) = PointF(r.exactCenterX(), r.exactCenterY())

    /** Рамка с полем 8% с каждой стороны, обрезанная по кадру; слишком мелкая — null. */
    private fun crop(bmp: Bitmap, b: Rect): Bitmap? {
        // A 100×200 box gets dx 8 and dy 16 before clamping to the frame.
        val dx = (b.width() * CROP_PAD).toInt(); val dy = (b.height() * CROP_PAD).toInt()
        val r = Rect(b.left - dx, b.top - dy, b.right + dx, b.bottom + dy)
        if (!r.intersect(0, 0, bmp.width, bmp.height)) return null
        // Crops need at least 33 px per side after clamping.
        if (r.width() <= 32 || r.height() <= 32) return null
        return Bitmap.createBitmap(bmp, r.left, r.top, r.width(), r.height())
    }

    fun detect(bmp: Bitmap): List<Found> {
        // минимальная площадь рамки — 3% кадра
        val minArea = bmp.width * MIN_AREA * bmp.height
        val dets = mutableListOf<Found>()

        // COCO — первым слоем; только классы из EN-словаря
        runCatching { coco?.detect(bmp)?.forEach { r ->
            val e = dict.lookup(r.label) ?: return@forEach
            if (area(r.box) >= minArea) dets += Found(r.box, center(r.box), e, r.label, r.score)
        } }

        // Open Images: обобщённый класс пропускается, если его рамку перекрывает конкретный
        // класс того же детектора или уже принятая находка; иначе его уверенность ×0.6
        runCatching { oid?.detect(bmp)?.let { hits ->
            val specific = hits.filter { it.label.lowercase() !in OID_GENERIC }
            hits.forEach { h ->
                if (area(h.box) < minArea) return@forEach
                val e = dict.lookup(h.label) ?: return@forEach
                val generic = h.label.lowercase() in OID_GENERIC
                if (generic
                    && (specific.any { o -> iou(o.box, h.box) > 0.3f }
                        || dets.any { iou(it.box!!, h.box) > 0.3f })) return@forEach
                // A generic class at 0.9 enters as 0.54 and so ranks below most specific hits.
                dets += Found(h.box, center(h.box), e, "oid:${h.label}", if (generic) h.score * 0.6f else h.score)
            }
        } }

        // ML Kit: рамки без класса; crop классифицирует ML Kit Image Labeling,
        // при отсутствии подходящего ярлыка — ImageNet-классификатор
        runCatching {
        // Tasks.await blocks and throws if called on the main thread. runCatching would swallow
        // that and leave this layer empty, so detect must run on a worker thread.
        for (o in Tasks.await(mlDet.process(InputImage.fromBitmap(bmp, 0)))) {
            val box = o.boundingBox
            if (area(box) < minArea) continue
            // Boxes already covered by COCO or OID are not labelled again.
            if (dets.any { iou(it.box!!, box) > 0.4f }) continue  // уже покрыто другим слоем
            val c = crop(bmp, box) ?: continue
            val labels = Tasks.await(labeler.process(InputImage.fromBitmap(c, 0)))
            val hit = labels.filter { it.confidence >= CROP_THRESHOLD && dict.lookup(it.text) != null }
                .maxByOrNull { it.confidence }
            if (hit != null) {
                dets += Found(box, center(box), dict.lookup(hit.text)!!, hit.text, hit.confidence)
            } else {
                inet?.top(c)?.let { (cls, prob) ->
                    dict.lookupImageNet(cls)?.let { e -> dets += Found(box, center(box), e, "in:$cls", prob) }
                }
            }
        } }
        // крупные рамки первыми
        dets.sortByDescending { area(it.box!!) }

        // самое крупное лицо → face/eye/nose/mouth/cheek/ear как точки
        val face = ArrayList<Found>()
        runCatching {
            // If the face client failed to build, faces!! throws inside runCatching and the face
            // layer stays empty.
            Tasks.await(faces!!.process(InputImage.fromBitmap(bmp, 0)))
                .maxByOrNull { area(it.boundingBox) }?.let { f ->
                if (area(f.boundingBox) < bmp.width * FACE_MIN_AREA * bmp.height) return@let
                dict.lookup("face")?.let { e -> face += Found(f.boundingBox, PointF(f.boundingBox.exactCenterX(),
                    f.boundingBox.top + f.boundingBox.height() * 0.2f), e, "face", 1f) }
                fun lm(landmark: Int) = f.getLandmark(landmark)?.position
                fun add(sub: String, pt: PointF?) {
                    val e = dict.lookup(sub)
                    if (pt != null && e != null) face += Found(null, pt, e, sub, 1f)
                }
                // The left eye is used first, the right one only when the left is missing.
                add("eye", lm(FaceLandmark.LEFT_EYE) ?: lm(FaceLandmark.RIGHT_EYE))
                add("nose", lm(FaceLandmark.NOSE_BASE))
                val bl = lm(FaceLandmark.MOUTH_LEFT)
                val br = lm(FaceLandmark.MOUTH_RIGHT)
                val bb = lm(FaceLandmark.MOUTH_BOTTOM)
                // точка рта: середина уголков, усреднённая по высоте с нижней точкой рта;
                // без уголков — нижняя точка
                val mouthPt = if (bl != null && br != null)
                    // Corners at y 100 and bottom at y 120 give y (100 + 120) / 2 = 110. Without a
                    // bottom point, the left corner's y stands in.
                    PointF((bl.x + br.x) / 2, ((bl.y + br.y) / 2 + (bb?.y ?: bl.y)) / 2) else bb
                add("mouth", mouthPt)
                add("cheek", lm(FaceLandmark.RIGHT_CHEEK) ?: lm(FaceLandmark.LEFT_CHEEK))
                add("ear", lm(FaceLandmark.RIGHT_EAR) ?: lm(FaceLandmark.LEFT_EAR))
            }
        }

        // лицо перебивает человека/голову/лицо детекторов, если его центр внутри их рамки
        face.firstOrNull { it.box != null }?.box?.let { fb ->
            dets.removeAll { (it.enLabel.equals("person", true)
                    || it.enLabel.equals("oid:Person", true)
                    || it.enLabel.equals("oid:Human head", true)
                    || it.enLabel.equals("oid:Human face", true))
                && Rect(it.box).contains(fb.centerX(), fb.centerY()) }
        }

        // слова, уже выданные лицом, из детекторов убираем
        val ftitles = face.map { it.entry.title }.toSet()
        // Matching by title means a detector "face" or "eye" cannot duplicate a face-layer word.
        dets.removeAll { it.entry.title in ftitles }

        // лучшие по conf первыми; сильно перекрытые рамки отбрасываются
        val top = mutableListOf<Found>()
        for (d in dets.sortedByDescending { it.conf }) {
            // Every entry in dets came from a detector with a box, so box!! holds here and in
            // merged.
            if (top.any { iou(it.box!!, d.box!!) > 0.45f }) continue
            top += d
        }
        // одинаковый title — одна находка: самая крупная рамка, максимальный conf,
        // точки всех рамок группы (от крупной к мелкой)
        val merged = top.groupBy { it.entry.title }.map { (_, grp) ->
            val anchor = grp.maxBy { area(it.box!!) }
            // The anchor keeps its own box and enLabel; only conf and points are merged.
            anchor.copy(conf = grp.maxOf { it.conf },
                points = grp.sortedByDescending { area(it.box!!) }.map { it.point })
        }.sortedByDescending { it.conf * 0.5f + area(it.box!!) / (bmp.width.toFloat() * bmp.height) }

        // объектам остаётся не меньше 4 мест, остальное — точкам лица
        val faceUniq = face.distinctBy { it.entry.title }
        // Objects always keep at least 4 places. With 6 face words: 8 - 6 = 2, raised to 4, so 4
        // objects + 6 face = 10, and take(8) drops the last 2 face points. With no face, up to 8
        // objects are kept.
        val picked = merged.take((MAX_ITEMS - faceUniq.size).coerceAtLeast(4)).plus(faceUniq).take(MAX_ITEMS).toMutableList()

        // сегментатор: области без рамки
        if (segm != null) runCatching {
            // frameNo only advances here, so it counts segmenter calls. With segEvery 3, frames 0,
            // 3, 6… refresh segCache and the others reuse it. A throw from regions still advances
            // frameNo.
            if (frameNo++ % segEvery == 0) segCache = segm!!.regions(bmp)
            for (r in segCache) {
                if (picked.size >= MAX_ITEMS) continue
                val e = dict.lookup(r.key) ?: continue
                if (picked.any { it.entry.title == e.title }) continue
                // The region's area, capped at 1, serves as its confidence.
                picked += Found(null, r.point, e, r.key, r.area.coerceAtMost(1f), outline = r.outline)
            }
        }

        // ImageNet-класс всего кадра — только если пул ещё не полный
        if (inet != null && picked.size < MAX_ITEMS) runCatching {
            // frameNo was already incremented above, so frameNo - 1 is this frame's number and the
            // ImageNet cache refreshes on the same frames as segCache. Without a segmenter frameNo
            // never moves, so the segm == null check makes it run every frame.
            if ((frameNo - 1) % segEvery == 0 || segm == null) inCache = inet!!.top(bmp)
            inCache?.let { (cls, prob) ->
                val e = dict.lookupImageNet(cls) ?: return@let
                if (picked.any { it.entry.title == e.title }) return@let
                val grid = colorGrid(bmp)
                // An empty label selects no colour rule, so the point goes to the freest of all 16
                // cells.
                val pt = bgPoint("", grid, bmp.width, bmp.height, picked.flatMap { it.points })
                picked += Found(null, pt, e, "in:$cls", prob)
            }
        }

        // фон: ML Kit Image Labeling всего кадра (≥0.85, только фоновые ярлыки)
        if (picked.size < MAX_ITEMS) runCatching {
            val grid = colorGrid(bmp)
            val labels = Tasks.await(labeler.process(InputImage.fromBitmap(bmp, 0)))
            // 0.85 is stricter than the client's 0.8 threshold, so background labels need more
            // certainty than crop labels.
            for (l in labels.filter { it.confidence >= BG_THRESHOLD && it.text.lowercase() in BG_LABELS }
                .sortedByDescending { it.confidence }) {
                if (picked.size >= MAX_ITEMS) continue
                val e = dict.lookup(l.text) ?: continue
                if (picked.any { it.entry.title == e.title }) continue
                val pt = bgPoint(l.text.lowercase(), grid, bmp.width, bmp.height, picked.flatMap { it.points })
                picked += Found(null, pt, e, l.text, l.confidence)
            }
        }

        return picked
    }

    // средний цвет (r, g, b) по сетке 4×4: [строка][столбец]
    private fun colorGrid(bmp: Bitmap): Array<Array<FloatArray>> {
        // At 32×32, each of the 4×4 cells is 8×8 = 64 pixels, hence the division by 64.
        val small = Bitmap.createScaledBitmap(bmp, 32, 32, true)
        return Array(4) { gy -> Array(4) { gx ->
            var r = 0f; var g = 0f; var b = 0f
            for (y in gy * 8 until gy * 8 + 8) for (x in gx * 8 until gx * 8 + 8) {
                // Reads the red, green and blue bytes of the ARGB int; alpha is ignored.
                val c = small.getPixel(x, y); r += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff
            }
            floatArrayOf(r / 64, g / 64, b / 64)
        } }
    }

    /** Центр клетки сетки [gy,gx] в координатах кадра. */
    private fun bgPointCellCenter(w: Int, h: Int, gy: Int, gx: Int) =
        PointF((gx + 0.5f) * w / 4, (gy + 0.5f) * h / 4)

    /** Расстояние от центра клетки до ближайшей занятой точки. */
    private fun bgPointFree(taken: List<PointF>, w: Int, h: Int, gy: Int, gx: Int): Float {
        val pt = bgPointCellCenter(w, h, gy, gx)
        // With nothing taken, every cell ties at 1e6 and maxBy keeps the first one. That is cell
        // (0,0) for plain labels, or the best-coloured cell for sky, greens and water.
        return if (taken.isEmpty()) 1e6f else taken.minOf { Math.hypot((it.x - pt.x).toDouble(), (it.y - pt.y).toDouble()).toFloat() }
    }

    private fun bgPoint(label: String, grid: Array<Array<FloatArray>>, w: Int, h: Int, taken: List<PointF>): PointF {
        val cells = (0..3).flatMap { y -> (0..3).map { x -> y to x } }
        val score: (Int, Int) -> Float = { gy, gx ->
            val c = grid[gy][gx]
            when {
                // Sky loses 40 per row, so upper cells win. Greens and water gain per row, so
                // lower cells win.
                label in SKY -> ((c[0] + c[1] + c[2]) / 3 + (c[2] - c[0])) - gy * 40f   // светлое, голубое, повыше
                label in GREENS -> (c[1] - (c[0] + c[2]) / 2) + gy * 10f                // зелёное
                label in WATER -> (c[2] - c[0]) + gy * 15f                              // синее
                else -> 0f
            }
        }
        // для неба/зелени/воды — 4 лучшие по цвету клетки, иначе все
        val pool = if (label in SKY || label in GREENS || label in WATER)
            cells.sortedByDescending { (gy, gx) -> score(gy, gx) }.take(4) else cells
        val (gy, gx) = pool.maxBy { (gy, gx) -> bgPointFree(taken, w, h, gy, gx) }
        return bgPointCellCenter(w, h, gy, gx)
    }

    companion object {
        /** Итог загрузки COCO. */
        @Volatile var cocoStatus = "не загружен"
        fun cocoMarker(ctx: Context) = File(ctx.filesDir, "coco_loading.marker")
        fun cocoDisabled(ctx: Context) =
            File(ctx.filesDir, "coco_disabled").exists() || cocoMarker(ctx).exists().also {
                if (it) File(ctx.filesDir, "coco_disabled").writeText("native crash while loading coco.tflite")
            }

        /** Маркер пишется перед загрузкой и удаляется после неё. Если процесс погиб при
         *  загрузке, маркер остаётся: на следующем запуске COCO отключается навсегда. */
        private fun loadCoco(ctx: Context): CocoDetector? {
            if (cocoDisabled(ctx)) { cocoStatus = "отключён после сбоя"; return null }
            val m = cocoMarker(ctx)
            // The marker is written before create and removed in finally on success or a caught
            // Throwable. Only a process death leaves it behind.
            return try { m.writeText("1"); CocoDetector.create(ctx).also { cocoStatus = "ok" } }
            catch (t: Throwable) { cocoStatus = "ошибка: ${t.javaClass.simpleName}: ${t.message}"; CrashLog.write(ctx, "COCO init failed (не фатально)", t); null }
                finally { m.delete() }
        }
    }
}
