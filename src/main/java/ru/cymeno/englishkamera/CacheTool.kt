package ru.cymeno.englishkamera

import android.content.Context
import java.io.File

/** Учёт и очистка кэша: содержимое cacheDir/externalCacheDir и временные файлы моделей. */
object CacheTool {
    private fun targets(ctx: Context): List<File> =
        listOfNotNull(ctx.cacheDir, ctx.externalCacheDir).flatMap { it.listFiles()?.toList() ?: emptyList() } +
            (File(ctx.filesDir, "models").listFiles { f -> f.name.endsWith(".tmp") }?.toList() ?: emptyList())

    fun size(ctx: Context): Long = targets(ctx).sumOf { f -> f.walkBottomUp().filter { it.isFile }.sumOf { it.length() } }

    fun clear(ctx: Context): Long {
        val before = size(ctx)
        targets(ctx).forEach { runCatching { it.deleteRecursively() } }
        return before - size(ctx)
    }

    /**
     * Below 1 MiB it shows whole kilobytes, so 1536 bytes prints as 2 КБ; from 1 MiB upward it
     * shows megabytes with one decimal.
     */
    fun fmt(b: Long): String = when {
        b >= 1 shl 20 -> "%.1f МБ".format(b / (1 shl 20).toDouble())
        else -> "%.0f КБ".format(b / 1024.0)
    }
}
