package ru.cymeno.englishkamera

/** Стабилизация: слово должно быть стабильным holdMs, чтобы отобразиться. */
class Smoother(private val holdMs: Long = 700) {
    private var cand: String? = null
    private var since = 0L
    fun push(e: Entry?, now: Long): Entry? {
        // Any label change, to or from null included, restarts the hold.
        if (e?.label != cand) {
            cand = e?.label; since = now; return null
        }
        return if (e != null && now - since >= holdMs) e else null
    }
}
