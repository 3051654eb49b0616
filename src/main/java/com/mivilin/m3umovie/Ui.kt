/*
 * Shared Compose building blocks for a channel browser: three plain helpers feed the composables,
 * turning a channel name into a stable colour, a Unix-seconds timestamp into a clock string, and a
 * programme's start and stop into a 0..1 fraction. ChannelCard and HeroCard use these helpers
 * together with Logo and LiveBadge, and both read a channel's current programme (now) and next
 * programme (next). HeroPager lays HeroCard pages in a pager that advances on a timer and shows
 * position dots. FavButton keeps a local copy of the favourite flag in step with Prefs, while
 * Centered and Splash are layout and branding screens.
 */
package com.mivilin.m3umovie

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Derives a hue in 0..359 from the seed's hash, so the same name always gets the same colour; a
 * hash of -725, for example, gives abs 725 and hue 5, which is paired with the caller's saturation
 * and value.
 */
fun tint(seed: String, sat: Float, v: Float): Color =
    Color.hsv((abs(seed.hashCode()) % 360).toFloat(), sat, v)

/**
 * Takes seconds, multiplies them to milliseconds for Date, and formats 24-hour hours and minutes
 * in the default locale and time zone; with a UTC zone, 3600 gives "01:00".
 */
fun fmtTime(ts: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts * 1000))

/**
 * Elapsed share of a programme, with times in seconds: start 1000, stop 4600 and now 2800 give
 * 1800 / 3600 = 0.5. Before the start the value is negative and is clamped to 0, and after the
 * stop it is clamped to 1. The coerceAtLeast(1) keeps a zero-length programme from dividing by
 * zero.
 */
fun progressOf(p: Prog): Float {
    val now = System.currentTimeMillis() / 1000
    return ((now - p.start).toFloat() / (p.stop - p.start).coerceAtLeast(1))
        .coerceIn(0f, 1f)
}

/**
 * Pill with a coloured dot and a short label. The French default is used by HeroCard, while
 * ChannelCard passes "LIVE" for its smaller tile.
 */
@Composable
fun LiveBadge(modifier: Modifier = Modifier, label: String = "EN DIRECT") {
    Row(
        modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xCC000000))
            .padding(horizontal = 7.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(7.dp).clip(CircleShape).background(C.live),
        )
        Spacer(Modifier.width(5.dp))
        Text(label, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Color.White, letterSpacing = 0.6.sp)
    }
}

@Composable
fun Logo(ch: Channel, modifier: Modifier = Modifier, pad: Int = 16) {
    // Only a non-empty logo URL is loaded; the pad inset applies to the image alone, so the
    // monogram keeps the caller's full box.
    if (ch.logo.isNotEmpty()) {
        AsyncImage(
            model = ch.logo,
            contentDescription = ch.name,
            modifier = modifier.padding(pad.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        // Pas de logo : monogramme stylisé
        Box(modifier, contentAlignment = Alignment.Center) {
            // First two characters of the name, uppercased; a one-letter name shows a single
            // letter, and an empty name shows nothing.
            Text(
                ch.name.take(2).uppercase(),
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
                color = Color.White.copy(alpha = 0.85f),
            )
        }
    }
}

/**
 * Clickable tile whose top area shows a name-tinted gradient with the logo and badges, and whose
 * lower part shows the name, a subtitle and, while a programme is airing, its progress.
 */
@Composable
fun ChannelCard(ch: Channel, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Tracks focus so a focus-driven device can see which card is selected; the flag only changes
    // the border width.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(16.dp)
    // onFocusChanged sits before clickable, whose focus target it observes, and clip comes first
    // so the border and background follow the rounded shape.
    Column(
        modifier
            .clip(shape)
            .onFocusChanged { focused = it.isFocused }
            .border(if (focused) 3.dp else 0.dp, C.amber, shape)
            .background(C.surface)
            .clickable(onClick = onClick),
    ) {
        // Both gradient stops come from the channel name, so a card keeps the same colours across
        // recompositions and restarts.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.6f)
                .background(
                    Brush.verticalGradient(
                        listOf(tint(ch.name, 0.55f, 0.40f), tint(ch.name, 0.60f, 0.17f)),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Logo(ch, Modifier.fillMaxSize())
            if (ch.now != null) LiveBadge(Modifier.align(Alignment.TopStart).padding(8.dp), label = "LIVE")
            // At most one corner marker is shown: the lock wins, then GÉO, then "?" for an
            // unverified channel.
            if (ch.locked) {
                Text(
                    "🔒",
                    fontSize = 16.sp,
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                )
            } else if (ch.geo || ch.unverified) {
                Text(
                    if (ch.geo) "GÉO" else "?", fontSize = 9.sp, fontWeight = FontWeight.Bold, color = Color.White,
                    modifier = Modifier
                        .align(Alignment.TopEnd).padding(8.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color(0xAA000000)).padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
        Column(Modifier.padding(horizontal = 10.dp, vertical = 9.dp)) {
            Text(ch.name, color = C.text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Falls back to category and language, skipping empty ones; "News" and "" give "News",
            // and two empty values give an empty line.
            Text(
                ch.now?.title ?: listOf(ch.category, ch.language).filter { it.isNotEmpty() }.joinToString(" • "),
                color = C.mute, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            ch.now?.let {
                Spacer(Modifier.height(6.dp))
                // The lambda form of progress is read when the bar draws, so it calls progressOf
                // with the current clock rather than a value fixed at composition.
                LinearProgressIndicator(
                    progress = { progressOf(it) },
                    modifier = Modifier.fillMaxWidth().height(3.dp).clip(CircleShape),
                    color = C.amber, trackColor = C.line,
                )
            }
        }
    }
}

/**
 * Large banner for the pager, built in layers: gradient, right-aligned logo, dark scrim, then text
 * and a Watch pill.
 */
@Composable
fun HeroCard(ch: Channel, onClick: () -> Unit) {
    // The end colour hashes name + "x", so it normally has a different hue from the start colour
    // instead of only being darker.
    Box(
        Modifier
            .fillMaxWidth()
            .height(200.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(listOf(tint(ch.name, 0.65f, 0.55f), tint(ch.name + "x", 0.60f, 0.14f))))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        if (ch.logo.isNotEmpty()) {
            AsyncImage(
                model = ch.logo, contentDescription = null,
                modifier = Modifier.align(Alignment.CenterEnd).size(130.dp).padding(12.dp),
                contentScale = ContentScale.Fit,
            )
        }
        // Drawn after the logo, so the scrim darkens the left side under the text and fades out
        // toward the logo.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xCC000000), Color.Transparent))))
        // Limiting the text to 72% of the width keeps titles from running over the logo on the
        // right.
        Column(Modifier.align(Alignment.BottomStart).padding(18.dp).fillMaxWidth(0.72f)) {
            if (ch.now != null) LiveBadge()
            Spacer(Modifier.height(8.dp))
            Text(ch.name, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                ch.now?.title ?: ch.category, color = Color.White.copy(0.9f),
                fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Next programme line, e.g. "Ensuite 21:00 · Film", built with fmtTime from its start
            // in seconds.
            ch.next?.let {
                Text(
                    "Ensuite ${fmtTime(it.start)} · ${it.title}", color = Color.White.copy(0.65f),
                    fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Decorative pill with no click handler of its own; a tap anywhere on the card goes
            // through the Box's clickable.
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(C.amber).padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.PlayArrow, null, tint = C.onAmber, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp)); Text("Regarder", color = C.onAmber, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            }
        }
    }
}

@Composable
fun HeroPager(channels: List<Channel>, onPlay: (List<Channel>, Int) -> Unit) {
    // Returns before creating pager state, so an empty list renders nothing at all.
    if (channels.isEmpty()) return
    val pager = rememberPagerState(pageCount = { channels.size })
    // auto-défilement
    LaunchedEffect(channels.size) {
        while (channels.size > 1) {
            delay(5000)
            // Wraps around with modulo: with 3 channels, page 2 moves to page 0.
            pager.animateScrollToPage((pager.currentPage + 1) % channels.size)
        }
    }
    Column {
        // Each page passes the whole list and its index to onPlay, so the receiver can step
        // through the carousel's channels.
        HorizontalPager(state = pager, contentPadding = PaddingValues(horizontal = 16.dp), pageSpacing = 12.dp) { page ->
            HeroCard(channels[page]) { onPlay(channels, page) }
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // One dot per page; the current page gets an 18 dp amber pill and the others 6 dp
            // circles.
            repeat(channels.size) { i ->
                Box(
                    Modifier.padding(3.dp).size(if (i == pager.currentPage) 18.dp else 6.dp, 6.dp)
                        .clip(CircleShape)
                        .background(if (i == pager.currentPage) C.amber else C.line),
                )
            }
        }
    }
}

@Composable
fun FavButton(ch: Channel) {
    // Keyed on the URL, so the flag is read again from Prefs when the button is reused for another
    // channel.
    var fav by remember(ch.url) { mutableStateOf(Prefs.isFav(ch)) }
    // The new state is taken from toggle's return value rather than by flipping the local flag.
    IconButton(onClick = { fav = Prefs.toggle(ch) }) {
        Icon(
            if (fav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = "Favori",
            tint = if (fav) C.amber else C.mute,
        )
    }
}

/**
 * Full-size padded column that centres its content on both axes, for short status or message
 * screens.
 */
@Composable
fun Centered(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/**
 * Static wordmark on the background colour, with the second word set on an amber pill.
 */
@Composable
fun Splash() {
    Box(Modifier.fillMaxSize().background(C.bg), contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("M3U", fontSize = 30.sp, fontWeight = FontWeight.Black, color = C.text)
            Spacer(Modifier.width(8.dp))
            Text(
                "MOVIE", fontSize = 30.sp, fontWeight = FontWeight.Black, color = C.onAmber,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(C.amber)
                    .padding(horizontal = 10.dp, vertical = 2.dp),
            )
        }
    }
}
