/*
 * Keeps one crash report file: write overwrites it with device details, a title and the stack
 * trace, install routes uncaught exceptions to it, and take reads it once and deletes it.
 */
package ru.cymeno.englishkamera

import android.content.Context
import android.os.Build
import java.io.File

/** Сохраняет отчёт о последнем сбое в файл. */
object CrashLog {
    private fun file(ctx: Context) = File(ctx.filesDir, "last_crash.txt")

    /**
     * Failures while writing are captured in the Result, so callers on crash paths are not
     * interrupted.
     */
    fun write(ctx: Context, title: String, t: Throwable): Result<Unit> = runCatching {
        val sw = java.io.StringWriter(); t.printStackTrace(java.io.PrintWriter(sw))
        file(ctx).writeText(
            "What is it? 0.1.0 (1)\n" +
            "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
            "$title\n\n$sw"
        )
    }

    fun install(ctx: Context) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thr, e ->
            write(ctx.applicationContext, "Сбой в потоке ${thr.name}", e)
            // The earlier handler still runs after the report is saved.
            prev?.uncaughtException(thr, e)
        }
    }

    /** Прочитать отчёт и удалить. */
    fun take(ctx: Context): String? {
        val f = file(ctx); if (!f.exists()) return null
        return f.readText().also { f.delete() }
    }
}
