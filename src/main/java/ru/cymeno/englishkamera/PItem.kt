package ru.cymeno.englishkamera

/**
 * Holds optional box and outline float arrays, plus the floats px and py.
 */
class PItem(val box: FloatArray?, val px: Float, val py: Float, val outline: FloatArray?)
