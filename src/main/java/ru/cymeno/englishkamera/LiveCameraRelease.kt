/*
 * Closes the recognizer in slot zero of the holder, then empties that slot.
 */
package ru.cymeno.englishkamera

internal class LiveCameraRelease(private val recHolder: Array<Recognizer?>) : Runnable {
            override fun run() {
                recHolder[0]?.close()
                recHolder[0] = null
            }
        }
