package com.mivilin.m3umovie

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Traducteur temps réel d'UNE chaîne.
 *
 * Principe de synchro :
 *   - le serveur renvoie, pour chaque segment, le temps SERVEUR auquel il a été
 *     retransmis (`t`) + l'`audio` (TTS) ;
 *   - l'app le rejoue quand SA position courante atteint cette horodate, en
 *     absorbant le décalage entre les deux horloges estimé à chaque poll
 *     (NTP minimal) ET la latence du player live
 *     ([ExoPlayer.getCurrentLiveOffset]) ;
 *   - les segments trop en retard sont jetés ; l'audio d'un segment joué en
 *     retard s'accélère au lieu d'empiler.
 * C'est un doublage de type « sous-titres + voix », pas une traduction labiale.
 */
class LiveTranslator(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val mainPlayer: () -> ExoPlayer?,        // pour baisser le volume d'origine pendant la VO
    private val onSubtitle: (String?, String?, Int?) -> Unit,  // (texte, genre, spk)
    private val onStatus: (String?) -> Unit,         // libellé « Traduction : … » ou null
    private val onFatal: (ApiError) -> Unit,         // erreur API fatale (dialogue au caller)
) {
    private var pollJob: Job? = null
    private var tickJob: Job? = null
    internal var lastSeq = 0
    private val queue = mutableListOf<Item>()
    private var active: ExoPlayer? = null
    private var subUntil = 0L
    var running = false
        private set
    private var voice = false
    private var bg = 0.12f

    internal class Item(val seg: LiveSeg, val due: Long, val clip: ExoPlayer?)

    /**
     * Calling stop first cancels the previous jobs and releases queued clips before
     * restarting.
     */
    fun start(channelId: Int, lang: String, withVoice: Boolean, bgVolume: Float) {
        stop()
        voice = withVoice; bg = bgVolume
        running = true; lastSeq = 0
        onStatus("Traduction : connexion…")
        pollJob = scope.launch {
            var info: LiveInfo? = try { Api.liveStart(channelId, lang, withVoice) } catch (e: ApiError) {
                onFatal(e); stop(); return@launch
            } catch (e: Exception) { null }
            if (info != null && withVoice && !info.voice) {
                onStatus("Pas de voix disponible en $lang : sous-titres seulement")
            }
            while (isActive) {
                try {
                    if (info == null) {
                        info = Api.liveStart(channelId, lang, withVoice)
                    }
                    val t0 = System.currentTimeMillis()
                    val r = Api.livePoll(info!!.sid, lastSeq, lang, withVoice)
                    val t1 = System.currentTimeMillis()
                    // Clock skew is server time minus the midpoint of the request. For example,
                    // t0=1000, t1=1200 and serverMs=5100 give a skew of 4000 ms.
                    val skew = r.serverMs - ((t0 + t1) / 2)   // décalage d'horloges (ms)
                    // Setting info to null makes the next iteration open a new session; continue
                    // skips the poll delay, so this happens at once.
                    if (r.status == "gone") { info = null; continue }  // session morte
                    if (r.error.isNotEmpty() && r.segs.isEmpty()) {
                        onStatus("Traduction : ${r.error}")
                    } else if (r.segs.isEmpty() && lastSeq == 0) {
                        onStatus("Traduction : écoute de la chaîne…")
                    } else if (r.status == "reconnecting") {
                        onStatus("Traduction : reconnexion au flux…")
                    }
                    for (s in r.segs) {
                        // Taking the max means the next poll resumes after the highest seq seen,
                        // even if segments arrive unsorted.
                        lastSeq = max(lastSeq, s.seq)
                        schedule(s, skew)
                    }
                } catch (e: AuthException) {
                    return@launch
                } catch (e: ApiError) {
                    onFatal(e); stop(); return@launch
                } catch (e: Exception) {
                    onStatus("Traduction : connexion instable…")
                    delay(2500)
                }
                delay(POLL_MS)
            }
        }
        tickJob = scope.launch {
            while (isActive) { tick(); delay(100) }
        }
    }

    private fun liveOffset(): Long {
        val off = mainPlayer()?.currentLiveOffset ?: C.TIME_UNSET
        return if (off == C.TIME_UNSET || off < 0) 0L else off
    }

    internal fun schedule(s: LiveSeg, skew: Long) {
        if (s.text.isBlank()) return
        // Cible locale sur notre horloge = t serveur + (position vs live) - skew
        val due = s.t + liveOffset() - skew
        // Segments more than 15 s past their due time are dropped, including their audio.
        if (System.currentTimeMillis() - due > 15000) return   // trop tard : jeter
        onStatus(null)
        var clip: ExoPlayer? = null
        if (voice && s.audio != null) {
            // Player SÉPARÉ pour la voix TTS (le main est collé au direct)
            clip = ExoPlayer.Builder(ctx)
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), false)
                .build()
            clip.setMediaItem(MediaItem.fromUri(Api.absolute(s.audio)))
            clip.playWhenReady = false
            // The clip is prepared now, so it is buffered by the time tick starts it.
            clip.prepare()
        }
        queue.add(Item(s, due, clip))
        // Segments may arrive out of order, so sorting by seq keeps playback in stream order
        // regardless of due times.
        if (queue.size > 1) queue.sortBy { it.seg.seq }   // l'ordre de lecture = ordre du flux
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        // A subUntil of 0 means nothing is pending; the subtitle is not cleared while a clip is
        // still playing.
        if (subUntil in 1..now && active == null) { onSubtitle(null, "", 0); subUntil = 0L }
        val head = queue.firstOrNull() ?: return
        if (now < head.due || active != null) return
        queue.removeAt(0)
        onSubtitle(head.seg.text, head.seg.gender, head.seg.spk)
        // Sous-titre visible à la durée de lecture (~13 caractères/sec, 3,5 s min).
        subUntil = now + max(3500L, head.seg.text.length * 75L)
        val clip = head.clip ?: return
        val late = now - head.due
        // Being 2000 ms late plays at 1.2x, and 7000 ms late plays at 1.35x.
        if (late > 1500) clip.setPlaybackSpeed(if (late > 6000) 1.35f else 1.2f)
        active = clip
        mainPlayer()?.volume = bg
        clip.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) finish(clip)
            }
            override fun onPlayerError(error: PlaybackException) { finish(clip) }
        })
        clip.playWhenReady = true
        // Filet : si l'audio ne se termine jamais, ne pas rester bloqué en duck.
        scope.launch { delay(16000); if (active === clip) finish(clip) }
    }

    private fun finish(clip: ExoPlayer) {
        runCatching { clip.release() }
        if (active === clip) {
            active = null
            val next = queue.firstOrNull()
            // The main volume stays ducked if the next segment is due within 400 ms, which avoids
            // a brief volume swell between clips.
            if (next == null || next.due > System.currentTimeMillis() + 400) {
                mainPlayer()?.volume = 1f
            }
        }
    }

    fun stop() {
        running = false
        pollJob?.cancel(); tickJob?.cancel()
        queue.forEach { runCatching { it.clip?.release() } }
        queue.clear()
        active?.let { runCatching { it.release() } }
        active = null
        mainPlayer()?.volume = 1f
        onSubtitle(null, "", 0)
        onStatus(null)
    }

    companion object { private const val POLL_MS = 1100L }
}
