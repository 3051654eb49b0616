/*
 * Shows a spoken news bulletin: a fetch effect loads segments from Api.bulletin for lang and cc,
 * and retries every 6 seconds while the result is empty or fails. A playback effect keyed on
 * segments, playing, muted and index handles one segment per run. It speaks the segment, or waits
 * a time based on text length, then pauses briefly and changes index, and that change starts the
 * next run. At the end of the list it wraps to 0 and bumps reload, which restarts the fetch. The
 * view reads the clamped position `shown` and draws PresenterAvatar, which animates its mouth and
 * gestures from the speaking flag. ChannelRowInfo lays out the channel entry that calls onPlay
 * with a one-item list.
 */
package com.mivilin.m3umovie

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.sin

/** News-anchor style bulletin, read aloud segment by segment. */
@Composable
fun PresenterTab(lang: String, cc: String, onPlay: (List<Channel>, Int) -> Unit) {
    val ctx = LocalContext.current
    // Remembered so one Speaker outlives recompositions; the DisposableEffect below passes this
    // same instance to SpeakerDisposable, whose result serves as the effect's dispose handler when
    // the tab leaves composition.
    val speaker = remember { Speaker(ctx) }
    // An empty list means nothing has loaded yet, which drives the spinner branch and hides the
    // tag row and dots.
    var segments by remember { mutableStateOf<List<Segment>>(emptyList()) }
    // Raw position; it can point past the end of a refetched list, so readers use `shown` instead.
    var index by remember { mutableIntStateOf(0) }
    var speaking by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(true) }
    var muted by remember { mutableStateOf(false) }
    // Used only as a key of the fetch effect: incrementing it cancels and restarts that effect.
    var reload by remember { mutableIntStateOf(0) }

    DisposableEffect(Unit) { SpeakerDisposable(speaker) }

    // Load / refresh the bulletin; retry if it comes back empty.
    LaunchedEffect(lang, cc, reload) {
        // runCatching turns any thrown error into an empty list, so a failure and an empty
        // bulletin are both retried after 6000 ms; the loop ends only on a non-empty result, or by
        // cancellation when lang, cc or reload change.
        while (true) {
            val s = runCatching { Api.bulletin(lang, cc) }.getOrDefault(emptyList())
            if (s.isNotEmpty()) { segments = s; break }
            delay(6000)
        }
    }

    // The list can change after a refetch while index still points past its end, so the position
    // is clamped; playback and the display below both use it.
    val shown = index.coerceAtMost(segments.size - 1)
    // Playback loop: speak segment, hold the frame, then advance.
    LaunchedEffect(segments, playing, muted, index) {
        // When paused or still loading, this run only clears speaking; pressing play changes a key
        // and starts a fresh run, which replays the shown segment from its start.
        if (segments.isNotEmpty() && playing) {
            // The size is at least 1 here because of the check above.
            val seg = segments[shown]
            speaking = true
            // speak runs only when not muted; a false result, or mute, falls through to the timed
            // wait.
            val spoke = if (!muted) speaker.speak(seg.text, lang) else false
            if (!spoke) delay((seg.text.length * 55L).coerceAtLeast(3500))
            speaking = false
            // Holds the frame with the mouth closed before moving on.
            delay(900)
            // Tests the raw index, so a stale index past the end also wraps: index 5 with 3
            // segments goes to 0.
            if (index + 1 >= segments.size) {
                index = 0
                reload++ // refetch the bulletin, then loop again
            } else index++
        } else speaking = false
    }

    // Null while segments is empty, because `shown` is then -1.
    val seg = segments.getOrNull(shown)
    Column(
        Modifier.fillMaxSize().background(C.bg).statusBarsPadding()
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("VOIR M3U", Modifier.weight(1f), color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
            LiveBadge()
        }

        // Stage
        Box(
            Modifier.fillMaxWidth().height(310.dp).padding(horizontal = 16.dp).clip(RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // Combined with playing so pausing stops the lip movement at once, before the playback
            // effect reruns.
            PresenterAvatar(speaking && playing, Modifier.fillMaxSize())
            // Category tag
            if (seg != null) {
                Row(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .background(Color(0xCC0B0E1F)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        seg.tag.uppercase(),
                        color = C.onAmber, fontSize = 12.sp, fontWeight = FontWeight.Black,
                        modifier = Modifier.background(C.amber).padding(horizontal = 12.dp, vertical = 10.dp)
                    )
                    Text(seg.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 12.dp))
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        if (seg == null) {
            Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(22.dp), color = C.amber, strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text("Le présentateur prépare l'émission…", color = C.mute)
            }
        } else {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text(seg.text, color = C.text, fontSize = 15.sp, lineHeight = 22.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 4)
                // The channel row appears only for segments with a channel; tapping it plays a
                // list holding just that channel at position 0.
                seg.channel?.let { ch ->
                    Spacer(Modifier.height(12.dp))
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.surface)
                            .clickable { onPlay(listOf(ch), 0) }.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            Modifier.size(54.dp).clip(RoundedCornerShape(12.dp)).background(tint(ch.name, 0.5f, 0.3f)),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The segment's own image wins; an empty image string falls back to
                            // Logo.
                            if (seg.image.isNotEmpty())
                                AsyncImage(seg.image, ch.name, Modifier.fillMaxSize().padding(6.dp), contentScale = ContentScale.Fit)
                            else Logo(ch, Modifier.fillMaxSize(), 6)
                        }
                        Spacer(Modifier.width(12.dp))
                        ChannelRowInfo(ch)
                    }
                }
            }
        }

        Spacer(Modifier.weight(1f))

        // Segment dots
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The current dot is widened to 16 dp; with an empty list no dots are drawn.
            segments.indices.forEach { i ->
                Box(
                    Modifier.padding(3.dp).size(if (i == shown) 16.dp else 6.dp, 6.dp)
                        .clip(CircleShape).background(if (i == shown) C.amber else C.line)
                )
            }
        }

        // Controls
        Row(
            Modifier.fillMaxWidth().padding(bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top
        ) {
            // Stops speech first; the index change restarts playback. From 0 it wraps to the last
            // item, e.g. size 4 gives 3, and coerceAtLeast keeps it at 0 instead of -1 when the
            // list is empty.
            ControlBtn("⏮") { speaker.stop(); index = if (index == 0) (segments.size - 1).coerceAtLeast(0) else index - 1 }
            // Pausing stops speech; resuming reruns the effect, so the current segment starts
            // over.
            ControlBtn(if (playing) "⏸" else "▶") { playing = !playing; if (!playing) speaker.stop() }
            // Wraps to 0 past the last item but, unlike the automatic advance, does not bump
            // reload.
            ControlBtn("⏭") { speaker.stop(); index = if (index + 1 >= segments.size) 0 else index + 1 }
            // Muting stops speech, and because muted is a key, the segment restarts as a timed
            // silent display.
            ControlBtn(if (muted) "🔇" else "🔊") { muted = !muted; if (muted) speaker.stop() }
        }
    }
}

@Composable
private fun ControlBtn(label: String, onClick: () -> Unit) {
    // A 52 dp circular tap target holding a text or emoji label.
    Box(Modifier.size(52.dp).clip(CircleShape).background(C.surface2).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(label, color = C.text, fontSize = 20.sp)
    }
}

/** Animated studio anchor drawn on a canvas: gestures and lip movement while speaking. */
@Composable
fun PresenterAvatar(speaking: Boolean, modifier: Modifier = Modifier) {
    // Three linear 0→1 loops that jump back to 0: t (4200 ms) drives sway, bob and the panel
    // pulse; talk (270 ms) drives mouth and brows; blink (3700 ms) triggers blinks.
    val inf = rememberInfiniteTransition(label = "presenter")
    val t by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(4200, easing = LinearEasing)), label = "t")
    val talk by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(270, easing = LinearEasing)), label = "talk")
    val blink by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(3700, easing = LinearEasing)), label = "blink")

    Canvas(modifier) {
        // Work in a virtual 400-unit tall space, centered horizontally.
        val u = size.height / 400f
        // Everything scales by u from the height only, e.g. an 800 px tall canvas gives u = 2, so
        // y 292 lands at 584 px.
        val cx = size.width / 2f
        val skin = Color(0xFF9A6240); val skinDark = Color(0xFF7D4D2F)
        val suit = Color(0xFF1B2A5C); val suitDark = Color(0xFF121C42)
        val shirt = Color(0xFFF2F4FF); val accent = C.amber

        // ── Studio backdrop ──
        drawRect(Brush.verticalGradient(listOf(Color(0xFF263070), C.bg)))
        for (i in 0..2) {
            // Three panels start at 12 %, 42 % and 72 % of the width, each 22 % wide; their alpha
            // pulses between 0.25 and 0.45, with each panel phase-shifted by 0.3 of a cycle.
            val x = size.width * (0.12f + i * 0.3f)
            drawRoundRect(Color(0xFF3A4590).copy(alpha = 0.35f + 0.1f * sin((t + i * 0.3f) * 2 * Math.PI.toFloat())),
                topLeft = Offset(x, 30f * u), size = Size(size.width * 0.22f, 120f * u), cornerRadius = CornerRadius(14f * u))
        }
        drawCircle(accent.copy(alpha = 0.1f), radius = 150f * u, center = Offset(cx, 170f * u))

        // sway makes one cycle per t period and sway2 makes two; while speaking, gest runs at full
        // amplitude and twice as fast, otherwise it is a quarter of sway.
        val sway = sin(t * 2 * Math.PI.toFloat())
        val sway2 = sin(t * 4 * Math.PI.toFloat())
        // Speaking gesture: hand rises & moves when talking, idle sway otherwise.
        val gest = if (speaking) sin(t * 2 * Math.PI.toFloat() * 2) else 0.25f * sway

        // Shoulder, elbow and hand positions of both arms
        val shLx = cx - 98f * u; val shRx = cx + 98f * u; val shy = 292f * u
        // Left arm — gentle idle sway
        val lElbow = Offset(cx - 128f * u, 352f * u + 3f * u * sway)
        val lHand = Offset(cx - 84f * u, 392f * u)
        // Right arm — emphasises with gestures
        val rElbow = Offset(cx + 134f * u, 345f * u + 5f * u * gest)
        // x spans cx+84u..cx+152u when gest swings ±1; (sway2*0.5+0.5) maps -1..1 onto 0..1, so
        // the hand rises up to 38 units while speaking and only 7.6 units idle.
        val rHand = Offset(cx + (34f * gest + 118f) * u, (318f - (sway2 * 0.5f + 0.5f) * 38f * (if (speaking) 1f else 0.2f)) * u)

        // ── Suit + shirt + tie ──
        drawRoundRect(suit, topLeft = Offset(cx - 118f * u, 262f * u),
            size = Size(236f * u, 220f * u), cornerRadius = CornerRadius(78f * u))
        // Body parts are painted back to front (suit, shirt, lapels, tie, arms, hands), so later
        // shapes cover earlier ones.
        val shirtPath = Path().apply {
            moveTo(cx - 30f * u, 262f * u); lineTo(cx + 30f * u, 262f * u)
            lineTo(cx, 345f * u); close()
        }
        drawPath(shirtPath, shirt)
        // lapels
        val lap1 = Path().apply { moveTo(cx - 30f * u, 262f * u); lineTo(cx - 62f * u, 270f * u); lineTo(cx - 10f * u, 360f * u); lineTo(cx, 345f * u); close() }
        val lap2 = Path().apply { moveTo(cx + 30f * u, 262f * u); lineTo(cx + 62f * u, 270f * u); lineTo(cx + 10f * u, 360f * u); lineTo(cx, 345f * u); close() }
        drawPath(lap1, suitDark); drawPath(lap2, suitDark)
        // tie
        val tie = Path().apply {
            moveTo(cx - 8f * u, 282f * u); lineTo(cx + 8f * u, 282f * u)
            lineTo(cx + 12f * u, 335f * u); lineTo(cx, 358f * u); lineTo(cx - 12f * u, 335f * u); close()
        }
        drawPath(tie, accent)

        // ── Arms as thick round segments, then hands ──
        val stroke = 36f * u
        // Arms are drawn after the torso so they overlap it; the forearm is slightly thinner than
        // the upper arm.
        drawLine(suit, Offset(shLx, shy), lElbow, stroke, StrokeCap.Round)
        drawLine(suit, lElbow, lHand, stroke * 0.92f, StrokeCap.Round)
        drawLine(suit, Offset(shRx, shy), rElbow, stroke, StrokeCap.Round)
        drawLine(suit, rElbow, rHand, stroke * 0.92f, StrokeCap.Round)
        drawCircle(skin, 16f * u, lHand)
        drawCircle(skin, 17f * u, rHand)

        // ── Head (with subtle bob + tilt while speaking) ──
        val bob = if (speaking) 3.5f * u * sin(t * 4 * Math.PI.toFloat()) else 1.5f * u * sin(t * 4 * Math.PI.toFloat())
        val tilt = if (speaking) 3f * sway else 1.2f * sway // degrees
        // The bob offset is applied first, then the tilt rotates the head about a point near the
        // neck, so the whole head moves as one unit.
        translate(0f, bob) {
            withTransform({ rotate(tilt, Offset(cx, 240f * u)) }) {
                // neck
                drawRoundRect(skinDark, topLeft = Offset(cx - 22f * u, 228f * u), size = Size(44f * u, 48f * u), cornerRadius = CornerRadius(14f * u))
                // ears
                drawCircle(skin, 11f * u, Offset(cx - 62f * u, 176f * u))
                drawCircle(skin, 11f * u, Offset(cx + 62f * u, 176f * u))
                // head
                drawOval(skin, topLeft = Offset(cx - 58f * u, 104f * u), size = Size(116f * u, 138f * u))
                // hair
                drawArc(Color(0xFF14110F), startAngle = 180f, sweepAngle = 180f, useCenter = true,
                    topLeft = Offset(cx - 62f * u, 100f * u), size = Size(124f * u, 100f * u))
                drawRoundRect(Color(0xFF14110F), topLeft = Offset(cx - 60f * u, 128f * u), size = Size(120f * u, 20f * u), cornerRadius = CornerRadius(10f * u))
                // eyes (blink)
                val eyeOpen = if (blink > 0.955f) 0.12f else 1f
                for (s in listOf(-1f, 1f)) {
                    val ex = cx + s * 24f * u
                    // The top is 166u − 8u·eyeOpen and the height is 16u·eyeOpen, so the eye stays
                    // centred on y = 166u as it closes.
                    drawOval(Color.White, topLeft = Offset(ex - 12f * u, 166f * u - 8f * u * eyeOpen), size = Size(24f * u, 16f * u * eyeOpen))
                    // Pupils shrink at most to half their radius during a blink and drift sideways
                    // with sway.
                    drawCircle(Color(0xFF1A1210), 5.5f * u * eyeOpen.coerceAtLeast(0.5f), Offset(ex + (1.5f * u) * sway, 166f * u))
                    // arched brows, lift a touch when speaking
                    val browLift = if (speaking) -4f * u * abs(sin(talk * Math.PI.toFloat() * 0.5f)) else 0f
                    // s tilts each brow: the right end sits at 142.5u for the left eye and 145.5u
                    // for the right.
                    drawLine(Color(0xFF14110F), Offset(ex - 14f * u, 148f * u + browLift), Offset(ex + 14f * u, (144f + s * 1.5f) * u + browLift), 4.5f * u, StrokeCap.Round)
                }
                // nose
                drawLine(skinDark, Offset(cx, 172f * u), Offset(cx - 5f * u, 194f * u), 3.5f * u, StrokeCap.Round)
                // mouth — flap synced to speech
                val mh = if (speaking) (0.12f + 0.88f * abs(sin(talk * Math.PI.toFloat()))) else 0f
                if (mh > 0.14f) {
                    // The height grows from about 5 units to 25u at mh = 1.
                    val h = 5f * u + 20f * u * mh
                    drawOval(Color(0xFF5A1620), topLeft = Offset(cx - 17f * u, 216f * u - h / 2), size = Size(34f * u, h))
                    // The teeth strip is capped at 35 % of the mouth height, e.g. h = 8u gives
                    // 2.8u, and at full opening it is limited to 4u.
                    drawRoundRect(Color.White, topLeft = Offset(cx - 12f * u, 216f * u - h / 2), size = Size(24f * u, (4f * u).coerceAtMost(0.35f * h)), cornerRadius = CornerRadius(2f * u))
                } else {
                    // gentle smile at rest
                    drawArc(Color(0xFF5A1620), startAngle = 15f, sweepAngle = 150f, useCenter = false,
                        topLeft = Offset(cx - 18f * u, 204f * u), size = Size(36f * u, 22f * u), style = Stroke(4f * u, cap = StrokeCap.Round))
                }
            }
        }
    }
}

/** A channel row's name and programme, then its « Regarder » pill. */
@Composable
fun RowScope.ChannelRowInfo(ch: Channel) {
    // weight needs the RowScope receiver; the text column takes the leftover width so the pill
    // keeps its natural size at the row's end.
    Column(Modifier.weight(1f)) {
        Text(ch.name, color = C.text, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Shows the current programme title when ch.now exists, otherwise the category.
        Text(ch.now?.title ?: ch.category, color = C.mute, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // The pill has no click handler itself; in PresenterTab the enclosing row handles taps.
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(C.amber).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.PlayArrow, null, Modifier.size(18.dp), tint = C.onAmber)
        Text("Regarder", color = C.onAmber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
