/*
 * Runs live word recognition over the camera stream. ImageAnalysis delivers frames to LiveFrames
 * on a single-thread executor. Each frame is made upright, passed to a recognizer, and published
 * as Compose state: a Frame for the markers and a caption Entry chosen through Smoother. Live
 * binds that analyzer next to the preview, draws Markers over it and a caption card at the bottom.
 * The recognizer is created lazily on the executor inside a one-slot array, which
 * LiveCameraDispose receives together with the executor when the screen leaves.
 */
package ru.cymeno.englishkamera

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Потоковое распознавание: каждый кадр → Frame для маркеров, первое слово → Smoother → подпись. */
class LiveFrames(
    private val ctx: Context, private val dict: Dictionary,
    val executor: ExecutorService, val recHolder: Array<Recognizer?>) : ImageAnalysis.Analyzer {
    /**
     * Keeps its state across frames. It is touched only from step, which runs on the single
     * executor thread.
     */
    private val smoother = Smoother()
    /**
     * Written from the executor thread and read by Live while composing. The caption is set only
     * when Smoother returns a non-null entry.
     */
    val frame = mutableStateOf<Frame?>(null)
    val caption = mutableStateOf<Entry?>(null)

    override fun analyze(image: ImageProxy) {
        // The image is closed right after conversion so CameraX can deliver the next frame. With
        // KEEP_ONLY_LATEST, frames that arrive during a step are replaced by the newest one.
        val b = upright(image); image.close()
        // The time is passed in so tests can call step with their own timestamps.
        step(b, System.currentTimeMillis())
    }

    /** Шаг кадра; идёт в потоке [executor], там же при первом кадре создаётся распознаватель. */
    fun step(bmp: Bitmap, now: Long) {
        // Created on the first frame, on the executor thread. Keeping it in the shared slot lets
        // the dispose code reach it later.
        val rec = recHolder[0] ?: Recognizer(ctx, dict, true).also { recHolder[0] = it }
        val items = rec.detect(bmp)
        frame.value = Frame(bmp.width, bmp.height, items)
        // подпись держится, пока другое слово не станет стабильным
        smoother.push(items.firstOrNull()?.entry, now)?.let { caption.value = it }
    }
}

/** Живая камера: превью на весь экран, маркеры поверх и стабильное слово внизу. */
@Composable
fun Live(dict: Dictionary, back: () -> Unit) {
    val ctx = LocalContext.current
    // One thread means frames are processed one at a time and the recognizer is only ever used
    // from that thread.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // A one-slot array so step can publish the recognizer and the dispose effect can read and
    // clear it.
    val recHolder = remember { arrayOfNulls<Recognizer>(1) }
    val live = remember { LiveFrames(ctx.applicationContext, dict, executor, recHolder) }
    (ctx as? MainActivity)?.live = live
    // Runs when Live leaves composition. LiveTest expects the executor to terminate and the slot
    // to be null afterwards.
    DisposableEffect(Unit) { LiveCameraDispose(executor, recHolder) }
    val analysis = remember {
        // KEEP_ONLY_LATEST drops stale frames while a step runs. RGBA_8888 output is what upright
        // converts to a Bitmap.
        ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888).build()
            .also { it.setAnalyzer(executor, live) }
    }
    val sel = remember { mutableIntStateOf(0) }
    // The insets keep stickers out of the back-button strip at the top and the caption card area
    // at the bottom.
    val top = with(LocalDensity.current) { 56.dp.toPx() }
    val bottom = with(LocalDensity.current) { 140.dp.toPx() }
    Box(Modifier.fillMaxSize()) {
        CameraView(Modifier.fillMaxSize(), analysis)
        // Called with zoom 1, zero pan and gestures off. fill is true to match PreviewView's
        // default FILL_CENTER cropping, so markers line up with the preview.
        live.frame.value?.let { f ->
            Markers(f, sel.intValue, top, { sel.intValue = it }, false, 1f, Offset.Zero, { _, _, _ -> }, {}, true, bottom)
        }
        TextButton(back, Modifier.align(Alignment.TopStart).padding(4.dp)) { Text("← Назад", color = TEAL) }
        // The card appears only after Smoother first yields a word. Until then only the markers
        // show.
        live.caption.value?.let { e ->
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(LINEN.copy(alpha = 0.92f))) {
                Kaima()
                Column(Modifier.padding(16.dp)) { WordHead(e) }
            }
        }
    }
}
