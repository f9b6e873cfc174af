/*
 * Pairs an example sentence's source text with its Russian translation.
 */
package ru.cymeno.englishkamera

data class Example(val src: String, val ru: String)
