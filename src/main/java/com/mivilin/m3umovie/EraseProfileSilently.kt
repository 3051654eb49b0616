package com.mivilin.m3umovie

/** Erase the learned profile, ignoring any failure. */
suspend fun eraseProfileSilently() {
    try {
        // Every Throwable is swallowed, so callers never see an erase failure.
        Api.eraseProfile()
    } catch (_: Throwable) {}
}
