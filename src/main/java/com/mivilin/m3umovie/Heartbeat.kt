/*
 * Runs one shared coroutine on the IO dispatcher that calls Api.heartbeat while Session.token is
 * non-empty, ignoring failures; start and stop keep a caller count under the object lock, so the
 * loop lasts until stops equal starts.
 */
package com.mivilin.m3umovie

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Pings the server every 3 min while at least one caller holds it started. */
object Heartbeat {
    private var job: Job? = null
    private var users = 0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Synchronized fun start() {
        users++
        if (job != null) return
        job = scope.launch {
            while (isActive) {
                if (Session.token.isNotEmpty()) runCatching { Api.heartbeat() }
                delay(180_000L)
            }
        }
    }
    @Synchronized fun stop() {
        // Clamped at zero so an unmatched stop never leaves a negative count.
        users = maxOf(0, users - 1)
        if (users == 0) { job?.cancel(); job = null }
    }
}
