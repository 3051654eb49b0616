package com.mivilin.m3umovie

/** Sends positive feedback for a football channel; failures are ignored. */
suspend fun sendPositiveFootballFeedback(channel: Channel) {
    // Rating 1 marks positive feedback; the negative variant sends -1 instead.
    runCatching { Api.feedback(channel.id, 1) }
}
