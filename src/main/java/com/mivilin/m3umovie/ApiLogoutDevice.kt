package com.mivilin.m3umovie

import org.json.JSONObject

/** Déconnexion propre de l'appareil (best-effort, ignore l'échec). */
fun logoutDevice() {
    // runCatching swallows every failure, so callers never get an exception here.
    runCatching { Api.call("api/auth/logout", body = JSONObject()) }
}
