/*
 * A full-screen live player: onCreate builds one ExoPlayer with an optional 480p cap and an
 * optional video-off mode, hooks its state, error and load events, and then plays the queue entry
 * at Queue.index. Every channel change goes through play, which reports the watch time of the
 * channel being left, resets the readiness flag and start time, refuses to start once the monthly
 * byte budget is reached, and starts or stops the live translator. Playback errors go to failed,
 * which feeds the channel's mirrors into play one by one. Screen reads the same state fields, so
 * the player and translator callbacks redraw the overlay when they write them.
 */
package com.mivilin.m3umovie

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Plays Queue.items from Queue.index, with previous / next, mirrors, live translation and the data cap. */
class PlayerActivity : ComponentActivity() {
    /**
     * Set in onCreate and cleared in onDestroy after release; the translator reaches it only
     * through a lambda, so it sees null once the activity is gone.
     */
    internal var player: ExoPlayer? = null
    private var translator: LiveTranslator? = null
    /** The channel playing: the queue's entry, or one of its mirrors in its place. */
    private var current by mutableStateOf<Channel?>(null)
    /**
     * Shown in amber under the title when not empty; play clears it, and the budget check, failed
     * and the translator's error callback set it.
     */
    private var message by mutableStateOf("")
    private var subtitle by mutableStateOf<String?>(null)
    private var trStatus by mutableStateOf<String?>(null)
    /**
     * 0 = off, 1 = subtitles, 2 = subtitles and voice, matching the index of the labels in the
     * translation dialog.
     */
    private var trMode by mutableIntStateOf(0)
    /**
     * Level of the original sound under the voice, 0 to 1; the dialog shows it as a percentage, so
     * 0.12 reads "12 %".
     */
    private var trBg by mutableFloatStateOf(0.12f)
    /**
     * The mirrors still to try for the queue entry; null means not fetched yet. play clears it
     * only for a normal change of channel, so the list survives while its own entries are being
     * tried.
     */
    private var mirrors: MutableList<Channel>? = null
    /**
     * Keeps the playback report to one per channel: set on the first STATE_READY, reset by play.
     */
    private var ready = false
    private var since = 0L          // when the current channel began playing (ms)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before the player is built because play, called further down, already reads
        // trMode and trBg.
        trMode = Prefs.trMode(); trBg = Prefs.trBg()
        val p = ExoPlayer.Builder(this).build()
        var params = p.trackSelectionParameters.buildUpon()
        // 854x480 caps video selection at 480p when the saved quality setting is 1.
        if (Prefs.quality() == 1) params = params.setMaxVideoSize(854, 480)      // économie de données : 480p
        // In radio mode video tracks are disabled, so only audio is selected and loaded.
        if (Prefs.radio()) params = params.setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_VIDEO, true)
        p.trackSelectionParameters = params.build()
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                val ch = current ?: return
                // Fires only on the first READY after play; later rebuffering also reaches READY
                // but is not reported again.
                if (state == Player.STATE_READY && !ready) { ready = true; lifecycleScope.launch { reportPlaybackState(ch.id) } }
            }
            override fun onPlayerError(error: PlaybackException) = failed(error)
        })
        p.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadCompleted(t: AnalyticsListener.EventTime, info: LoadEventInfo, data: MediaLoadData) {
                // Every completed load, whether media segment or playlist, adds its bytes to the
                // month's usage; once the cap is reached playback pauses where it is.
                Prefs.addUsage(info.bytesLoaded)
                if (overBudget()) { p.pause(); message = budgetMessage() }
            }
        })
        player = p
        // The callbacks route subtitle text, status lines and error messages into the Compose
        // state that Screen draws.
        translator = LiveTranslator(this, lifecycleScope, { player }, { t, _, _ -> subtitle = t }, { trStatus = it },
            { message = it.message })
        // Needs a non-empty queue and a valid index, as set by start; otherwise this indexing
        // throws.
        play(Queue.items[Queue.index])
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = C.amber, surface = C.surface, onSurface = C.text)) { Screen() }
        }
    }

    /**
     * Restarting the clock here keeps the time spent stopped out of the next flush.
     */
    override fun onStart() { super.onStart(); Heartbeat.start(); since = System.currentTimeMillis() }

    override fun onStop() {
        super.onStop()
        Heartbeat.stop()
        // Sends the time watched since the last start or channel change, so leaving the screen
        // does not lose it.
        flush()
    }

    override fun onDestroy() {
        translator?.stop()
        player?.release(); player = null
        super.onDestroy()
    }

    /**
     * Allowed with the translation flag on the user's access or in "free" mode; with no signed-in
     * user both checks see null and the result is false.
     */
    private fun canTranslate() = Session.user?.access.let { it?.translation == true || it?.mode == "free" }

    /**
     * A budget of 0 or less means no cap. Example: 500 Mo gives 500 × 1,048,576 = 524,288,000
     * bytes, and usage at or above that counts as over.
     */
    private fun overBudget() = Prefs.budgetMb() > 0 && Prefs.usageBytes() >= Prefs.budgetMb() * 1_048_576L
    private fun budgetMessage() = "Plafond de données du mois atteint (${Prefs.budgetMb()} Mo)."

    /** Sends the seconds watched on the current channel. */
    private fun flush() {
        val ch = current ?: return
        // Adding 500 before dividing rounds to the nearest second: 1,499 ms gives 1, while 499 ms
        // gives 0 and nothing is sent.
        val secs = ((System.currentTimeMillis() - since + 500) / 1000).toInt()
        // Launched on the companion scope, not lifecycleScope, so the request is not cancelled
        // when the activity is destroyed right after onStop.
        if (secs > 0) flushScope.launch { flushWatch(ch.id, secs) }
    }

    private fun play(ch: Channel, mirror: Boolean = false) {
        // A normal change flushes the previous channel and forgets its mirrors; a mirror only
        // replaces the stream, so watch time keeps accruing to the same visit.
        if (!mirror) { flush(); mirrors = null }
        current = ch; ready = false; since = System.currentTimeMillis(); message = ""
        // The channel is still set as current so the overlay shows it with the cap message, but
        // nothing is loaded.
        if (overBudget()) { message = budgetMessage(); return }
        player?.apply { setMediaItem(MediaItem.fromUri(ch.url)); prepare(); play() }
        // Restarted on every channel so translation follows the new stream; without access it is
        // stopped even if a mode is saved.
        if (trMode > 0 && canTranslate()) translator?.start(ch.id, Prefs.language(), trMode == 2, trBg) else translator?.stop()
    }

    private fun step(d: Int) {
        if (Queue.items.isEmpty()) return
        // Adding the size before the modulo keeps the index non-negative: with 5 items, index 0
        // and d = -1 give (0 - 1 + 5) % 5 = 4, the last channel.
        Queue.index = (Queue.index + d + Queue.items.size) % Queue.items.size
        play(Queue.items[Queue.index])
    }

    /** A refused stream is reported as geo-blocked; then the channel's mirrors are tried in its place. */
    private fun failed(error: PlaybackException) {
        val ch = current ?: return
        // Only HTTP refusals carry a response code; other errors give null and are never reported
        // as geo-blocked.
        val code = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        lifecycleScope.launch {
            if (code == 401 || code == 403 || code == 451) reportGeoBlocked(ch)
            // Mirrors are looked up by the queue entry's id, not current's, because current may
            // already be a mirror. A failed lookup counts as no mirrors, and entries with an empty
            // URL are dropped before the list is kept.
            val left = mirrors ?: runCatching { Api.mirrors(Queue.items[Queue.index].id) }.getOrDefault(emptyList())
                .filter { it.url.isNotEmpty() }.toMutableList().also { mirrors = it }
            // Each failure removes and plays the next mirror; when the list is empty, including
            // after all mirrors have failed, the message is shown instead.
            if (left.isEmpty()) message = "Cette chaîne est indisponible pour le moment."
            else play(left.removeAt(0), mirror = true)
        }
    }

    private fun translation(mode: Int) {
        // The mode is saved even with no channel playing, so the next play applies it.
        trMode = mode; Prefs.setTrMode(mode)
        val ch = current ?: return
        if (mode > 0) translator?.start(ch.id, Prefs.language(), mode == 2, trBg) else translator?.stop()
    }

    @Composable
    private fun Screen() {
        val ch = current ?: return
        var choosing by remember { mutableStateOf(false) }
        var ask by remember { mutableStateOf(false) }
        // A football channel asks once, after two minutes, whether its signal is good.
        LaunchedEffect(ch.id) {
            // Channels with a footballScore of zero or more ask once; keying the effect on the id
            // restarts the 120,000 ms (two-minute) wait whenever the channel changes.
            if (ch.footballScore >= 0 && !Prefs.feedbackAsked(ch.id)) { delay(120_000); ask = true }
        }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The factory runs once, when the view is first created, attaching the player's video
            // output to this surface.
            AndroidView({ SurfaceView(it).also { v -> player?.setVideoSurfaceView(v) } }, Modifier.fillMaxSize())
            Column(Modifier.fillMaxWidth().background(Color(0x99000000)).padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(ch.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                        ch.now?.let { Text("${fmtTime(it.start)} · ${it.title}", color = C.text, fontSize = 13.sp) }
                        ch.next?.let { Text("Ensuite ${fmtTime(it.start)} · ${it.title}", color = C.mute, fontSize = 12.sp) }
                    }
                    FavButton(ch)
                }
                if (message.isNotEmpty()) Text(message, color = C.amber, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                trStatus?.let { Text(it, color = C.mute, fontSize = 12.sp) }
            }
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                subtitle?.let {
                    Text(it, color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xB3000000)).padding(horizontal = 12.dp, vertical = 6.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TextButton(onClick = { step(-1) }) { Text("⏮ Précédente", color = Color.White) }
                    // Users without translation access are sent to the paywall; CLEAR_TOP with
                    // SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
                    // one.
                    TextButton(onClick = {
                        if (canTranslate()) choosing = true
                        else startActivity(Intent(this@PlayerActivity, MainActivity::class.java)
                            .putExtra(MainActivity.EXTRA_PAYWALL, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    }) { Text("Traduction", color = C.amber) }
                    TextButton(onClick = { step(1) }) { Text("Suivante ⏭", color = Color.White) }
                }
            }
        }
        if (choosing) AlertDialog(
            onDismissRequest = { choosing = false },
            confirmButton = { TextButton(onClick = { choosing = false }) { Text("Fermer") } },
            title = { Text("Traduction en direct") },
            text = {
                Column {
                    // The index of each label is the mode passed to translation, so the order of
                    // this list must match trMode's values.
                    listOf("Désactivée", "Sous-titres", "Sous-titres et voix").forEachIndexed { i, label ->
                        TextButton(onClick = { translation(i); choosing = false }) {
                            Text(label, color = if (trMode == i) C.amber else C.text)
                        }
                    }
                    Text("Son d'origine sous la voix : ${(trBg * 100).toInt()} %", color = C.mute, fontSize = 12.sp)
                    // The new level is saved, and it is passed to the translator the next time
                    // translation starts.
                    Slider(trBg, { trBg = it; Prefs.setTrBg(it) }, valueRange = 0f..1f,
                        colors = SliderDefaults.colors(thumbColor = C.amber, activeTrackColor = C.amber))
                }
            },
            containerColor = C.surface,
        )
        if (ask) AlertDialog(
            onDismissRequest = { ask = false },
            title = { Text("Le signal est-il bon ?") },
            text = { Text("Dites-nous si ${ch.name} passe bien le match.") },
            confirmButton = { TextButton(onClick = { ask = false; Prefs.markFeedbackAsked(ch.id); lifecycleScope.launch { sendPositiveFootballFeedback(ch) } }) { Text("Oui") } },
            dismissButton = { TextButton(onClick = { ask = false; Prefs.markFeedbackAsked(ch.id); lifecycleScope.launch { sendNegativeFootballFeedback(ch) } }) { Text("Non") } },
            containerColor = C.surface,
        )
    }

    companion object {
        /** Watch time is sent even when the activity is going away. */
        private val flushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * Sets the shared queue before starting the player, which reads Queue.items[Queue.index]
         * in onCreate. Android requires NEW_TASK when starting an activity from a non-Activity
         * context.
         */
        fun start(ctx: Context, list: List<Channel>, index: Int) {
            Queue.items = list; Queue.index = index
            ctx.startActivity(Intent(ctx, PlayerActivity::class.java).apply { if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }
    }
}
