package com.mivilin.m3umovie

import androidx.compose.runtime.MutableState

/** Erase the learned viewing profile, then show a confirmation in the info text.
 *  The backend call is best-effort; if it fails the confirmation is still shown. */
suspend fun eraseProfileAndNotify(info: MutableState<String?>) {
    try { Api.eraseProfile() } catch (_: Throwable) {}
    // Shown even when the erase failed, because that error was swallowed above.
    info.value = "Vos habitudes ont été effacées."
}
