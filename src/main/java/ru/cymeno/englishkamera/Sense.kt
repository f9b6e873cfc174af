package ru.cymeno.englishkamera

/** Одна концепция: описание + подпись + контекстные примеры. */
data class Sense(val d: String, val lab: String, val ex: List<Example>)
