package org.zentavio.emulator

import java.util.Locale

/** Console-language value that follows the device language. */
const val AUTO_LANGUAGE: Long = -1

/**
 * Map the Android device locale to a console-language value.
 */
fun deviceConsoleLanguage(): Long {
    // Resolved on each call, so a locale change takes effect the next time this runs.
    val locale = Locale.getDefault()
    // Unmatched languages fall back to 1, the same value as plain English; "in" sits beside "id"
    // because older Java runtimes report Indonesian as "in".
    return when (locale.language) {
        "ja" -> 0L
        "en" ->
            if (locale.country in setOf("GB", "IE", "AU", "NZ", "ZA", "IN")) 18L else 1L
        "fr" -> if (locale.country == "CA") 22L else 2L
        "es" -> if (locale.country == "ES" || locale.country.isEmpty()) 3L else 20L
        "de" -> 4L
        "it" -> 5L
        "nl" -> 6L
        "pt" -> if (locale.country == "BR") 17L else 7L
        "ru" -> 8L
        "ko" -> 9L
        "zh" ->
            if (locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")) {
                // Traditional script, or a TW, HK or MO region, selects 10.
                10L
            } else {
                // Bare "zh" and every other region land here.
                11L
            }
        "fi" -> 12L
        "sv" -> 13L
        "da" -> 14L
        "no", "nb", "nn" -> 15L
        "pl" -> 16L
        "tr" -> 19L
        "ar" -> 21L
        "cs" -> 23L
        "el" -> 25L
        "hu" -> 24L
        "ro" -> 26L
        "th" -> 27L
        "vi" -> 28L
        "id", "in" -> 29L
        else -> 1L
    }
}
