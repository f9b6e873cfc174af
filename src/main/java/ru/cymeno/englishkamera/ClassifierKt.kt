@file:JvmName("ClassifierKt")

package ru.cymeno.englishkamera

/** Минимальная уверенность классификатора для выдачи результата. */
const val IN_THRESHOLD = 0.6f
