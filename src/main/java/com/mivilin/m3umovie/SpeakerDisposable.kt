/*
 * Ties a Speaker's lifetime to a Compose DisposableEffect, shutting it down when the effect is
 * disposed.
 */
package com.mivilin.m3umovie

import androidx.compose.runtime.DisposableEffectResult

class SpeakerDisposable(private val speaker: Speaker) : DisposableEffectResult {
    override fun dispose() = speaker.shutdown()
}
