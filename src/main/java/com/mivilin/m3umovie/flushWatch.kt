package com.mivilin.m3umovie

/** Flush the watch time for one channel. */
suspend fun flushWatch(id: Int, secs: Int) {
    // Failures are dropped, and these seconds are not retried here.
    runCatching { Api.watchEvent(id, secs) }
}
