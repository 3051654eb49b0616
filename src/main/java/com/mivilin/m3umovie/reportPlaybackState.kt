package com.mivilin.m3umovie

/** Sends a health report for the channel; failures are ignored. */
suspend fun reportPlaybackState(id: Int) { runCatching { Api.report(id) } }
