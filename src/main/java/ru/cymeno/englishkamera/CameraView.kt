/*
 * Shows the back camera inside Compose. CameraView keeps one PreviewView, requests the CAMERA
 * permission if it is missing, and once it is granted binds a Preview plus the caller's use cases
 * to the current lifecycle owner. It unbinds them when it leaves composition. upright turns a
 * CameraX frame into a Bitmap rotated by the degrees the frame reports, and both the live analyzer
 * and the shutter callback pass their frames through it.
 */
package ru.cymeno.englishkamera

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Превью задней камеры с [cases]; разрешение CAMERA спрашивается, если его нет.
 *  Без камеры превью остаётся пустым. */
@Composable
fun CameraView(modifier: Modifier, vararg cases: UseCase) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Seeded from the current permission state and later updated by the launcher result.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Runs once on first composition. After a denial, granted stays false and this composition
    // does not ask again.
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.CAMERA) }
    // Remembered so AndroidView keeps a single view, and the surface provider given to Preview
    // stays the one on screen.
    val view = remember { PreviewView(ctx) }
    AndroidView({ view }, modifier)
    // Entered only once granted is true, including when it turns true after the permission dialog.
    // The Unit key keeps recompositions from binding again.
    if (granted) DisposableEffect(Unit) {
        val future = ProcessCameraProvider.getInstance(ctx)
        // The listener runs on the main executor because CameraX binding to a lifecycle must
        // happen on the main thread.
        future.addListener({
            try {
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                // unbindAll clears use cases bound by an earlier screen, so only this preview and
                // these cases are active. Any failure, such as a missing back camera, is logged
                // and leaves the preview blank.
                future.get().apply { unbindAll() }.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, *cases)
            } catch (t: Exception) { Log.w("EnglishKamera", "camera", t) }
        }, ContextCompat.getMainExecutor(ctx))
        // Unbinds only if the provider was ever obtained. runCatching swallows any error thrown by
        // get during disposal.
        onDispose { runCatching { if (future.isDone) future.get().unbindAll() } }
    }
}

/** Кадр камеры как Bitmap с учётом поворота. */
fun upright(image: ImageProxy): Bitmap {
    val b = image.toBitmap()
    val deg = image.imageInfo.rotationDegrees
    // With no rotation, the converted bitmap is returned as is, without a copy.
    if (deg == 0) return b
    // The whole bitmap is rotated into a new one. For example, a 640×480 frame reporting 90
    // degrees comes out 480×640 and upright.
    return Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(deg.toFloat()) }, true)
}
