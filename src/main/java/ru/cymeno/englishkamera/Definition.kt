/*
 * Holds a word's stress mark, its senses and their source.
 */
package ru.cymeno.englishkamera

data class Definition(val stress: String, val senses: List<Sense>, val source: String)
