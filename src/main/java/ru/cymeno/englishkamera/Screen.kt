/*
 * Lists the app's screens: home, live, shoot, result, settings.
 */
package ru.cymeno.englishkamera

enum class Screen { HOME, LIVE, SHOOT, RESULT, SETTINGS }
