package com.mivilin.m3umovie

/** Déconnexion : révoque l'appareil côté serveur, puis déconnecte la session locale. */
suspend fun logoutEverywhere() {
    // If this call throws, the local logout below never runs.
    Api.logoutDevice()
    Session.logout()
}
