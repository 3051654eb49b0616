/*
 * Wraps Android TextToSpeech so callers can speak text in a named language and suspend until it
 * finishes. The engine is built at construction and reports readiness asynchronously. speak waits
 * for that flag, sets the locale and media audio attributes, then suspends on the utterance
 * callbacks under a timeout. When the engine never becomes ready or the utterance never starts,
 * the engine is rebuilt for the next call.
 */
package com.mivilin.m3umovie

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class Speaker(private val ctx: Context) {

    private var tts: TextToSpeech? = null
    /**
     * Written by the engine's init callback and read by the polling coroutine.
     */
    @Volatile private var ready = false

    init { create() }

    private fun create() {
        ready = false
        // Releases the previous engine first; runCatching ignores errors from an engine that
        // already died.
        tts?.let { runCatching { it.stop(); it.shutdown() } }
        tts = TextToSpeech(ctx.applicationContext) { s -> ready = (s == TextToSpeech.SUCCESS) }
    }

    /**
     * Keys are lowercased French language names; anything unrecognised falls back to French.
     */
    private fun localeFor(lang: String): Locale = when (lang.lowercase()) {
        "français" -> Locale.FRENCH
        "anglais" -> Locale.ENGLISH
        "espagnol" -> Locale("es")
        "portugais" -> Locale("pt")
        "arabe" -> Locale("ar")
        "swahili" -> Locale("sw")
        "allemand" -> Locale.GERMAN
        "italien" -> Locale.ITALIAN
        "russe" -> Locale("ru")
        "chinois" -> Locale.CHINESE
        "japonais" -> Locale.JAPANESE
        "coréen" -> Locale.KOREAN
        "turc" -> Locale("tr")
        "néerlandais" -> Locale("nl")
        "hindi" -> Locale("hi")
        else -> Locale.FRENCH
    }

    suspend fun speak(text: String, lang: String): Boolean {
        // attendre que le moteur soit prêt
        var w = 0
        // Polls every 100 ms for at most 4 seconds.
        while (!ready && w < 4000) { delay(100); w += 100 }
        val t = tts ?: return false
        if (!ready) { create(); return false }

        when (t.setLanguage(localeFor(lang))) {
            TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED -> return false
        }
        t.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )

        var started = false
        // Allows about 140 ms per character with a 9 s floor, e.g. 100 characters gives 14 000 ms.
        val timeout = maxOf(9_000L, text.length * 140L)
        val ok = withTimeoutOrNull(timeout) {
            suspendCancellableCoroutine<Boolean> { cont ->
                val id = "u" + System.nanoTime()
                t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(u: String?) { started = true }
                    override fun onDone(u: String?) { if (u == id && cont.isActive) cont.resume(true) }
                    @Deprecated("Deprecated in Java") override fun onError(u: String?) { if (u == id && cont.isActive) cont.resume(false) }
                })
                // On timeout, the speech is stopped.
                cont.invokeOnCancellation { t.stop() }
                if (t.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
                    if (cont.isActive) cont.resume(false)
                }
            }
        }
        // A timeout gives null, and success without any onStart is treated like a dead engine.
        if (ok != null && (!ok || started)) return ok
        // si rien n'a démarré (moteur tué) : recréer pour la prochaine fois
        create()
        return false
    }

    fun stop() { tts?.stop() }
    fun shutdown() { tts?.stop(); tts?.shutdown(); tts = null }
}
