/*
 * Drives the app's whole screen flow. App keeps the current Screen in Compose state and the when
 * block composes only that screen's content, while the system back gesture returns to HOME from
 * any other screen. The dictionary, the holder for the still-image recognizer and the
 * PhotoRecognition object are remembered once, so they survive screen switches and are shared by
 * the live and photo paths. A finished photo reaches the result screen through PhotoRecognition's
 * callback, which stores the Shot and then switches to RESULT. Page gives screens a common header,
 * and Settings shows model statuses, the cache size with a confirmed clear, and the last stored
 * crash report.
 */
package ru.cymeno.englishkamera

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Корень приложения: текущий экран, словарь и распознаватель снимков. */
@Composable
fun App() {
    val ctx = LocalContext.current
    // Starts at HOME. Each change recomposes the when block below, so the previous screen leaves
    // composition and its effects are disposed.
    var screen by remember { mutableStateOf(Screen.HOME) }
    // Loaded once and handed to both the live screen and PhotoRecognition, so both use the same
    // entries.
    val dict = remember { Dictionary.load(ctx) }
    // распознаватель снимков создаётся при первом снимке
    val stillRec = remember { mutableStateOf<Recognizer?>(null) }
    // Keyed on Unit, so it is created once for App's lifetime. It receives the state holder rather
    // than its current value, so it can reach a recognizer stored after this line ran.
    DisposableEffect(Unit) { AppDisposeEffect(stillRec) }
    // The handler is enabled only away from HOME. On HOME a back press falls through to the
    // activity's default handling.
    BackHandler(screen != Screen.HOME) { screen = Screen.HOME }
    var shot by remember { mutableStateOf<Shot?>(null) }
    val photos = remember {
        // The callback sets shot before screen, so RESULT never composes without a Shot. The cast
        // needs App to run with an Activity as its context and throws otherwise.
        PhotoRecognition(ctx as Activity, dict, stillRec) { shot = it; screen = Screen.RESULT }
    }
    (ctx as? MainActivity)?.photos = photos
    Column(Modifier.fillMaxSize().background(LINEN)) {
        when (screen) {
            Screen.HOME -> Home { screen = it }
            Screen.SETTINGS -> Settings { screen = Screen.HOME }
            Screen.LIVE -> Live(dict) { screen = Screen.HOME }
            // photos::run points at the one remembered PhotoRecognition, so every shutter press
            // reuses its shared recognizer.
            Screen.SHOOT -> Shoot(photos::run) { screen = Screen.HOME }
            // shot!! depends on RESULT being reached only through the callback above. Back goes
            // home, and "Ещё снимок" returns to SHOOT.
            Screen.RESULT -> Result(shot!!, { screen = Screen.HOME }, { screen = Screen.SHOOT })
        }
    }
}

/** Заголовок экрана с кнопкой «Назад» и каймой под ним. */
@Composable
fun Page(title: String, back: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The Column fills the screen and content runs in its ColumnScope, so callers can use weight
    // to split the height left under the header.
    Column(Modifier.fillMaxSize()) {
        TextButton(back) { Text("← Назад", color = TEAL) }
        Text(title, Modifier.padding(horizontal = 16.dp), INK, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Kaima(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp))
        content()
    }
}

/**
 * Start screen with the title, three navigation buttons and an ad banner pinned at the bottom.
 */
@Composable
private fun Home(go: (Screen) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) takes all the height the banner leaves, which keeps AdBanner at the bottom
        // edge.
        Column(Modifier.weight(1f).fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.Center) {
            Text("English Kamera", color = INK, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Text("Наведите камеру — увидите английские слова", color = MUTE)
            Kaima(Modifier.fillMaxWidth().padding(vertical = 12.dp))
            for ((label, to) in listOf("Камера" to Screen.LIVE, "Снимок" to Screen.SHOOT, "Настройки" to Screen.SETTINGS)) {
                Button({ go(to) }, Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    colors = ButtonDefaults.buttonColors(if (to == Screen.SETTINGS) AMBER else TEAL, if (to == Screen.SETTINGS) INK else Color.White)) {
                    Text(label, fontSize = 18.sp)
                }
            }
        }
        AdBanner()
    }
}

/**
 * Settings screen: model statuses, cache size with a clear button that asks first, and an optional
 * crash report.
 */
@Composable
private fun Settings(back: () -> Unit) {
    val ctx = LocalContext.current
    // The size is measured once when the screen opens. The same state object is handed to the
    // dialog's confirm button.
    val size = remember { mutableStateOf(CacheTool.size(ctx)) }
    val ask = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    // отчёт читается (и удаляется) один раз при открытии экрана
    val crash = remember { CrashLog.take(ctx) }
    Page("Настройки", back) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Text("Модели", color = INK, fontWeight = FontWeight.Bold)
            // Each model's status is read while composing and shown as "name: status".
            for ((name, status) in listOf("COCO" to Recognizer.cocoStatus, "Open Images" to OidDetector.status,
                    "Сегментатор" to Segmenter.status, "ImageNet" to Classifier.status)) {
                Text("$name: $status", color = MUTE, fontSize = 14.sp)
            }
            TowelEnd(Modifier.fillMaxWidth().padding(vertical = 8.dp))
            Text("Кэш: " + CacheTool.fmt(size.value), color = INK)
            Button({ ask.value = true }, colors = ButtonDefaults.buttonColors(TEAL, Color.White)) { Text("Очистить кэш") }
            if (msg.value.isNotEmpty()) Text(msg.value, color = TEAL)
            // This section appears only when a report was stored. Because take runs once, it is
            // gone the next time the screen opens.
            if (crash != null) {
                TowelEnd(Modifier.fillMaxWidth().padding(vertical = 8.dp))
                Text("Последний сбой", color = INK, fontWeight = FontWeight.Bold)
                Text(crash, color = MUTE, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // The dialog exists only while ask is true. Dismissing it or pressing Cancel resets ask and
    // leaves the cache untouched.
    if (ask.value) AlertDialog(
        onDismissRequest = { ask.value = false },
        confirmButton = { SettingsClearButton(ctx, ask, size, msg).Content() },
        dismissButton = { TextButton({ ask.value = false }) { Text("Отмена") } },
        title = { Text("Очистить кэш?") },
        text = { Text("Будет удалено " + CacheTool.fmt(size.value)) },
        containerColor = LINEN)
}
