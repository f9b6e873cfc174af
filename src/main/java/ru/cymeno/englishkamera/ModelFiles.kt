/*
 * Copies the asset "<asset>.z" byte for byte into files/models and reuses that copy while a
 * sibling ".v" file holds the current APK lastUpdateTime; the ".v" file is written only after the
 * copy is in place.
 */
package ru.cymeno.englishkamera

import android.content.Context
import java.io.File
import java.io.IOException

/** Копирует модель из assets ("<имя>.z") во files-dir и кэширует по времени обновления APK. */
object ModelFiles {
    @Throws(IOException::class)
    fun get(ctx: Context, asset: String): File {
        // A failed package lookup falls back to 0, which still works as a version stamp.
        val ver = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime } catch (t: Throwable) { 0L }
        val dir = File(ctx.filesDir, "models").apply { mkdirs() }
        val out = File(dir, asset)
        val verFile = File(dir, "$asset.v")
        if (out.exists() && verFile.exists() && verFile.readText() == ver.toString()) return out
        val tmp = File(dir, "$asset.tmp")
        ctx.assets.open("$asset.z").use { ins ->
            tmp.outputStream().use { ins.copyTo(it) }
        }
        // A rename that fails, for example onto an existing file, deletes the old copy and retries
        // once.
        if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out) }
        verFile.writeText(ver.toString())
        return out
    }
}
