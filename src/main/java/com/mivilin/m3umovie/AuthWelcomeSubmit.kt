package com.mivilin.m3umovie

import androidx.compose.runtime.MutableState

/** Registers or logs in from the welcome screen, reports errors and clears the busy flag. */
internal suspend fun submitWelcome(
    register: MutableState<Boolean>,
    name: MutableState<String>,
    phone: MutableState<String>,
    pw: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val u = if (register.value) {
            Api.register(name.value, phone.value, pw.value)
        } else {
            Api.login(phone.value, pw.value)
        }
        // Session.user is set only when register or login returns without throwing.
        Session.user = u
    } catch (e: ApiError) {
        err.value = e.message
    } catch (e: Exception) {
        err.value = "Connexion au serveur impossible. Vérifiez votre réseau."
    }
    // Runs after success and after both handled failures, so the form is re-enabled either way.
    busy.value = false
}
