/*
 * Holds one dictionary entry and derives its display title and a blank-word flag.
 */
package ru.cymeno.englishkamera

data class Entry(
    val label: String,
    val word: String,
    val ru: String,
    val ruStress: String,
    val needsCheck: Boolean,
    val def: Definition? = null,
    val ipa: String = "",
    val article: String = ""
) {
    val noWord: Boolean get() = word.isBlank()
    /**
     * If word is "Hund" and article is "der", the title is "der Hund"; if word is blank, the title
     * is ruStress, or ru when that is blank.
     */
    val title: String get() = if (word.isBlank()) (ruStress.ifBlank { ru })
        else (if (article.isBlank()) word else "$article $word")
}
