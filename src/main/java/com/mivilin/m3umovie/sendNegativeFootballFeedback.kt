/*
 * Sends feedback of -1 for the channel's id and ignores any failure.
 */
package com.mivilin.m3umovie

suspend fun sendNegativeFootballFeedback(channel: Channel) {
    runCatching { Api.feedback(channel.id, -1) }
}
