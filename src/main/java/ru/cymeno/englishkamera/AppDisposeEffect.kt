/*
 * Closes the recognizer held in the shared state, if there is one, when the Compose effect is
 * disposed.
 */
package ru.cymeno.englishkamera

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class AppDisposeEffect(private val stillRec: MutableState<Recognizer?>) : DisposableEffectResult {
    override fun dispose() {
        stillRec.value?.close()
    }
}
