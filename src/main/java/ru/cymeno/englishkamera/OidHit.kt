/*
 * One detection: its pixel box, its label and its class score.
 */
package ru.cymeno.englishkamera

import android.graphics.Rect

data class OidHit(val box: Rect, val label: String, val score: Float)
