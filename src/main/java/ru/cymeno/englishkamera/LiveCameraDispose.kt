package ru.cymeno.englishkamera

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.ExecutorService

internal class LiveCameraDispose(private val executor: ExecutorService, private val recHolder: Array<Recognizer?>) : DisposableEffectResult {
        override fun dispose() {
            // Release the recognizer on the executor thread, then stop the executor
            executor.execute(LiveCameraRelease(recHolder))
            // shutdown() still runs tasks already queued, so the release submitted just above
            // completes first.
            executor.shutdown()
        }
    }
