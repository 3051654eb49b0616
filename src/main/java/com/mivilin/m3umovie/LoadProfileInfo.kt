/*
 * Turns the backend viewing profile into a French summary in the shared info text, replacing
 * earlier content; a failed call yields an error message instead of throwing.
 */
package com.mivilin.m3umovie

import androidx.compose.runtime.MutableState

/** Load the viewing profile into the info text. */
suspend fun loadProfileInfo(info: MutableState<String?>) {
    // Success and failure both fold into one string, so info is set exactly once.
    val txt = runCatching { Api.profile() }.fold(
        onSuccess = { p ->
            if (p.minutes == 0) {
                "Rien pour l'instant : regardez quelques chaînes et l'appli apprendra vos goûts."
            } else {
                val b = StringBuilder("Vous avez regardé environ ${p.minutes} minutes.\n")
                // Each pair prints first then second, e.g. ("Sport", 40) gives "Sport 40 %"; empty
                // lists skip their line.
                if (p.categories.isNotEmpty()) b.append("Catégories : ").append(p.categories.joinToString(", ") { "${it.first} ${it.second} %" }).append("\n")
                if (p.languages.isNotEmpty()) b.append("Langues : ").append(p.languages.joinToString(", ") { "${it.first} ${it.second} %" }).append("\n")
                if (p.channels.isNotEmpty()) b.append("Vos chaînes : ").append(p.channels.joinToString(", ")).append("\n")
                // This last line gets no trailing newline.
                if (p.favoriteTime.isNotEmpty()) b.append("Vous regardez surtout ").append(p.favoriteTime).append(".")
                b.toString()
            }
        },
        onFailure = { "Impossible de charger pour le moment." },
    )
    info.value = txt
}
