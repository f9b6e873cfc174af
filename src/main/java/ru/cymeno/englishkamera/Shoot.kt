/*
 * Takes a photo and shows what was found in it. Shoot binds ImageCapture next to the preview, and
 * on the shutter turns the captured image upright and passes the bitmap to onPhoto. App wires
 * onPhoto to PhotoRecognition.run, which detects on a new thread with one shared still recognizer
 * behind a lock. It then returns to the main thread, counts the recognition, lets
 * Ads.maybeInterstitial run, and delivers a Shot through show. Result shows the photo with zoom,
 * pan and selection state tied to that Shot, plus a WordCard for the selected finding.
 */
package ru.cymeno.englishkamera

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/** Снимок и его находки. */
class Shot(val photo: Bitmap, val items: List<Found>)

/** Распознаёт снимок в рабочем потоке (detect ждёт Tasks.await), считает распознавание и
 *  после возможной вставки показывает результат через [show]. */
class PhotoRecognition(
    private val activity: Activity, private val dict: Dictionary,
    private val stillRec: MutableState<Recognizer?>, private val show: (Shot) -> Unit) {
    /**
     * Each call starts its own thread, so detection never blocks the UI thread.
     */
    fun run(photo: Bitmap) {
        Thread {
            // Locking on the state object serialises detections. Two quick shots never use the
            // recognizer at once, and only one recognizer is created.
            val items = synchronized(stillRec) {
                val rec = stillRec.value ?: Recognizer(activity.applicationContext, dict, false).also { stillRec.value = it }
                rec.detect(photo)
            }
            // Posted to the main looper because Compose state and the Activity UI must be touched
            // on the main thread.
            Handler(Looper.getMainLooper()).post {
                // Incremented before maybeInterstitial, so that call sees a count that includes
                // this recognition.
                Ads.recognitions++
                Ads.maybeInterstitial(activity) { show(Shot(photo, items)) }
            }
        }.start()
    }
}

/** Экран съёмки: превью и затвор; снимок уходит в [onPhoto]. */
@Composable
fun Shoot(onPhoto: (Bitmap) -> Unit, back: () -> Unit) {
    val ctx = LocalContext.current
    val capture = remember { ImageCapture.Builder().build() }
    // Disables the shutter while a capture is in flight. Only onError resets it; after a success
    // the flow moves on to RESULT.
    var busy by remember { mutableStateOf(false) }
    Page("Снимок", back) {
        CameraView(Modifier.weight(1f).fillMaxWidth(), capture)
        Button({
            busy = true
            // The main executor runs the callbacks on the main thread, where setting busy is
            // allowed.
            capture.takePicture(ContextCompat.getMainExecutor(ctx), object : ImageCapture.OnImageCapturedCallback() {
                // The image is closed right after conversion to free the capture buffer before
                // recognition starts.
                override fun onCaptureSuccess(image: ImageProxy) { val b = upright(image); image.close(); onPhoto(b) }
                override fun onError(e: ImageCaptureException) { busy = false; Log.w("EnglishKamera", "capture", e) }
            })
        }, Modifier.fillMaxWidth().padding(16.dp), !busy, colors = ButtonDefaults.buttonColors(TEAL, Color.White)) {
            Text(if (busy) "Распознаю…" else "Снять", fontSize = 18.sp)
        }
    }
}

/** Результат: фото со стикерами и карточка выбранного слова. */
@Composable
fun Result(shot: Shot, home: () -> Unit, again: () -> Unit) {
    // Keyed on shot, so a new photo starts unzoomed, centred, with its first finding selected.
    val boxSize = remember(shot) { mutableStateOf(IntSize.Zero) }
    val zoom = remember(shot) { mutableFloatStateOf(1f) }
    val pan = remember(shot) { mutableStateOf(Offset.Zero) }
    val sel = remember(shot) { mutableIntStateOf(0) }
    Page("Результат", home) {
        ResultPhotoBox(boxSize, shot.photo, shot.items, zoom, pan, sel).Content(Modifier.fillMaxWidth().weight(1f))
        Column(Modifier.weight(0.7f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // getOrNull covers an empty result, which shows the "nothing found" message instead of
            // a card.
            val e = shot.items.getOrNull(sel.intValue)?.entry
            if (e == null) Text("Ничего не найдено. Попробуйте другой снимок.", color = MUTE) else WordCard(e)
        }
        TowelEnd()
        Button(again, Modifier.fillMaxWidth().padding(16.dp), colors = ButtonDefaults.buttonColors(AMBER, INK)) { Text("Ещё снимок") }
    }
}

/** Слово, IPA и перевод с ударением. */
@Composable
fun WordHead(e: Entry) {
    Text(e.title, color = INK, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    if (e.ipa.isNotBlank()) Text(e.ipa, color = IPA_C, fontSize = 16.sp)
    // Prefers the form with a stress mark and falls back to the plain translation.
    Text(e.ruStress.ifBlank { e.ru }, color = INK, fontSize = 20.sp)
}

/**
 * Full card: the head, a warning when the translation needs checking, then each sense with its
 * label and examples.
 */
@Composable
fun WordCard(e: Entry) {
    WordHead(e)
    if (e.needsCheck) Text("⚠ перевод не проверен", color = AMBER, fontWeight = FontWeight.Bold)
    e.def?.let { d ->
        Kaima(Modifier.fillMaxWidth().padding(vertical = 8.dp))
        for (s in d.senses) {
            if (s.lab.isNotBlank()) Text(s.lab, color = MUTE, fontStyle = FontStyle.Italic)
            Text(s.d, color = INK)
            for (x in s.ex) Text("${x.src} — ${x.ru}", Modifier.padding(start = 12.dp, bottom = 4.dp), MUTE, fontSize = 14.sp)
        }
    }
}
