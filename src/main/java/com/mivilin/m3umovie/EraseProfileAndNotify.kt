package com.mivilin.m3umovie

import androidx.compose.runtime.MutableState

/** Erase the learned viewing profile, then show a confirmation in the info text.
 *  If the backend call fails, the info text says so instead. */
suspend fun eraseProfileAndNotify(info: MutableState<String?>) {
    try { Api.eraseProfile() } catch (_: Throwable) { info.value = "Impossible d'effacer pour le moment."; return }
    info.value = "Vos habitudes ont été effacées."
}
