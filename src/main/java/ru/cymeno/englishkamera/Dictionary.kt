/*
 * Loads a language dictionary from JSON assets into an in-memory map of entries, plus an optional
 * table that maps ImageNet class names to dictionary keys. load reads the language code, builds
 * each Entry with its word taken from the field named by that code, and parses a definition only
 * when a word exists. Lookups lowercase the query and treat an entry with both word and Russian
 * blank as absent. lookupImageNet resolves the alias first and then goes through the same lookup.
 */
package ru.cymeno.englishkamera

import android.content.Context
import org.json.JSONObject

class Dictionary(
    val langCode: String,
    val langName: String,
    private val map: Map<String, Entry>,
    private val alias: Map<String, String> = emptyMap()
) {
    /** Найти запись по ID. Запись без слова и без перевода считается отсутствующей. */
    fun lookup(label: String): Entry? =
        map[label.lowercase()]?.takeIf { it.word.isNotBlank() || it.ru.isNotBlank() }

    /** Подобрать запись по названию ImageNet-класса (через imagenet_map.json). */
    fun lookupImageNet(cls: String): Entry? = alias[cls]?.let { lookup(it) }

    companion object {
        private fun parseDef(o: org.json.JSONObject?): Definition? = runCatching {
            // This return is inside runCatching's inline lambda, so it exits parseDef itself with
            // null.
            if (o == null) return null
            // A missing "senses" array or any other JSON error is caught by runCatching and turns
            // into null.
            val arr = o.getJSONArray("senses")
            val senses = (0 until arr.length()).map { i ->
                val s = arr.getJSONObject(i); val ex = s.optJSONArray("ex")
                Sense(s.optString("d"), s.optString("lab"),
                    (0 until (ex?.length() ?: 0)).map {
                        // ex is non-null here, because the range is empty whenever ex is null.
                        val e = ex!!.getJSONObject(it)
                        // The example's source text comes from "tt" and falls back to "mhr" when
                        // "tt" is blank.
                        Example(e.optString("tt").ifBlank { e.optString("mhr") }, e.optString("ru"))
                    })
            }
            // An object with zero senses gives no Definition at all.
            if (senses.isEmpty()) null
            else Definition(o.optString("stress"), senses, o.optString("source"))
        }.getOrNull()

        /**
         * Throws if the asset is missing or lacks "lang" or "entries", since getString and
         * getJSONObject throw on absent keys.
         */
        fun load(ctx: Context, asset: String = "dictionary.json"): Dictionary {
            val text = ctx.assets.open(asset).bufferedReader().use { it.readText() }
            val root = JSONObject(text)
            val lang = root.getString("lang")
            val entries = root.getJSONObject("entries")
            val m = HashMap<String, Entry>()
            val it = entries.keys()
            while (it.hasNext()) {
                val k = it.next()
                val o = entries.getJSONObject(k)
                // The word is read from the field named by the language code, for example "en"; a
                // missing field gives an empty string.
                val word = o.optString(lang)
                // label defaults to the key and ruStress to ru; needsCheck is true unless status
                // is exactly "ok", including when status is missing.
                m[k] = Entry(
                    label = o.optString("label", k),
                    word = word,
                    ru = o.optString("ru"),
                    ruStress = o.optString("ru_stress", o.optString("ru")),
                    needsCheck = o.optString("status") != "ok",
                    def = if (word.isBlank()) null else parseDef(o.optJSONObject("def")),
                    ipa = o.optString("ipa"),
                    article = o.optString("article")
                )
            }
            // ImageNet-класс -> ключ словаря; файл необязателен
            val alias = HashMap<String, String>()
            // A missing or malformed map file leaves alias empty, or partly filled if parsing
            // fails midway, without failing the load.
            runCatching {
                val aroot = JSONObject(
                    ctx.assets.open("imagenet_map.json").bufferedReader().use { it.readText() })
                val ait = aroot.keys()
                while (ait.hasNext()) { val k = ait.next(); alias[k] = aroot.getString(k) }
            }
            // The display name defaults to the language code.
            return Dictionary(lang, root.optString("name", lang), m, alias)
        }
    }
}
