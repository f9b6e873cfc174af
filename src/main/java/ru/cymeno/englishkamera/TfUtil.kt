/*
 * Provides helpers for loading label lines, packing bitmap pixels into direct buffers and
 * allocating those buffers. Both packers scale the bitmap to w×h and read its pixels into px,
 * which must hold w×h ints. They then write three channels per pixel in R, G, B order and drop
 * alpha. The buffer needs w×h×3 bytes for rgbU8 and w×h×12 bytes for rgbF, and it is left rewound
 * for the interpreter.
 */
package ru.cymeno.englishkamera

import android.content.Context
import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Общие помощники TFLite: метки, препроцессинг, direct ByteBuffer. */
object TfUtil {
    fun labels(ctx: Context, asset: String): List<String> =
        ctx.assets.open(asset).bufferedReader().readLines().map { it.trim() }

    fun rgbU8(bmp: Bitmap, w: Int, h: Int, buf: ByteBuffer, px: IntArray) {
        val s = Bitmap.createScaledBitmap(bmp, w, h, true)
        s.getPixels(px, 0, w, 0, 0, w, h)
        buf.rewind()
        for (p in px) {
            buf.put(((p shr 16) and 0xFF).toByte())
            buf.put(((p shr 8) and 0xFF).toByte())
            buf.put((p and 0xFF).toByte())
        }
        buf.rewind()
    }

    fun rgbF(bmp: Bitmap, w: Int, h: Int, buf: ByteBuffer, px: IntArray, mean: Float, std: Float) {
        val s = Bitmap.createScaledBitmap(bmp, w, h, true)
        s.getPixels(px, 0, w, 0, 0, w, h)
        buf.rewind()
        // The float view takes buf's byte order, so buf's own position stays 0 while the floats
        // are written.
        val fb = buf.asFloatBuffer()
        for (p in px) {
            fb.put((((p shr 16) and 0xFF) - mean) / std)
            fb.put((((p shr 8) and 0xFF) - mean) / std)
            fb.put(((p and 0xFF) - mean) / std)
        }
        buf.rewind()
    }

    /**
     * Uses native byte order so that the float and int views match what the native interpreter
     * reads and writes.
     */
    fun direct(n: Int): ByteBuffer =
        ByteBuffer.allocateDirect(n).order(ByteOrder.nativeOrder())
}
