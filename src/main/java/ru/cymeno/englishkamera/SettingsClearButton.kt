/*
 * A button that clears the app cache through CacheTool and writes the freed amount and new size
 * into caller-owned state.
 */
package ru.cymeno.englishkamera

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SettingsClearButton(private val ctx: Context, private val ask: MutableState<Boolean>, private val size: MutableState<Long>, private val msg: MutableState<String>) {
    @Composable
    fun Content() {
        // Sets ask to false first, then reads the size again after clearing, and builds the
        // message from the value that clear returns.
        TextButton(onClick = {
            ask.value = false
            val freed = CacheTool.clear(ctx)
            size.value = CacheTool.size(ctx)
            msg.value = "Освобождено: " + CacheTool.fmt(freed)
        }) { Text("Очистить") }
    }
}
