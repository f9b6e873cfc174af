/*
 * Describes one processed frame by its width, height and found items.
 */
package ru.cymeno.englishkamera

data class Frame(val w: Int, val h: Int, val items: List<Found>)
