package com.mivilin.m3umovie

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

@Composable
fun HomeTab(
    lang: String,
    cc: String,
    onPlay: (List<Channel>, Int) -> Unit,
    onMore: (String) -> Unit,
    onLang: () -> Unit,
    onPaywall: () -> Unit,
) {
    var favs by remember { mutableStateOf(emptyList<Channel>()) }
    LaunchedEffect(Unit) {
        // Loaded once per entry into this screen and not refetched when lang or cc change. Any
        // failure yields an empty list, which hides the favourites row instead of showing an
        // error.
        favs = runCatching { Api.byIds(Prefs.favorites().map { it.id }) }.getOrDefault(emptyList())
    }
    val access = Session.user?.access
    var data by remember { mutableStateOf<Result<List<Section>>?>(null) }
    // Bumped by the retry button to relaunch the home request
    var attempt by remember { mutableIntStateOf(0) }
    // A change to any key cancels the running request and starts a new one, so only the latest
    // lang, cc and attempt can write data.
    LaunchedEffect(lang, cc, attempt) {
        // Clearing the previous result first brings the spinner back on every retry or language or
        // country change, instead of leaving the old sections or the error on screen while the new
        // request runs.
        data = null
        data = runCatching { Api.home(lang, cc) }
    }
    // Read once and remembered, so the greeting does not flip while the screen stays open. Hours 5
    // to 17 greet "Bonjour": 17:59 gives "Bonjour", 18:00 and 04:00 give "Bonsoir".
    val hour = remember { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
    val greet = if (hour >= 5 && hour < 18) "Bonjour" else "Bonsoir"

    Column(
        Modifier
            .fillMaxSize()
            .background(C.bg)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(greet, color = C.mute, fontSize = 13.sp)
                Text(
                    "Que regarder aujourd'hui ?",
                    color = C.text, fontSize = 20.sp, fontWeight = FontWeight.Black,
                )
            }
            AssistChip(
                onClick = onLang,
                label = { Text(lang, color = C.text) },
                colors = AssistChipDefaults.assistChipColors(containerColor = C.surface2),
                border = BorderStroke(1.dp, C.line),
            )
        }
        val r = data
        if (r == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.amber)
            }
        } else if (r.isFailure) {
            Centered {
                Text("Connexion au serveur impossible", color = C.text)
                Spacer(Modifier.height(10.dp))
                Button(
                    onClick = { attempt++ },
                    colors = ButtonDefaults.buttonColors(containerColor = C.amber, contentColor = C.onAmber),
                ) {
                    Text("Réessayer")
                }
            }
        } else {
            // Cannot throw here because the failure branch is handled above.
            val sections = r.getOrThrow()
            // Probe every distinct channel shown on the home screen
            LaunchedEffect(sections) {
                // A channel that appears in several sections or matches is checked once. This
                // reruns only when a new sections list arrives.
                GeoProbe.check(
                    sections.flatMap { s -> s.channels + s.matches.flatMap { it.channels } }.distinctBy { it.id },
                )
            }
            // The list below is still composed, so the access banner and favourites can show even
            // with no sections.
            if (sections.isEmpty()) {
                Centered { Text("Aucun contenu", color = C.mute) }
            }
            LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                // No banner when there is no user or access, or for any other mode.
                if (access != null && (access.mode == "trial" || access.mode == "expired")) {
                    item {
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 16.dp)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp)).background(C.surface2)
                                .clickable { onPaywall() }
                                .padding(14.dp),
                        ) {
                            Text(
                                if (access.mode == "trial") "Période d'essai" else "Abonnement expiré",
                                color = C.amber, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                if (favs.isNotEmpty()) {
                    item { homeFavourites(favs, onPlay) }
                }
                // Section ids must be unique within the list, since LazyColumn rejects duplicate
                // keys.
                items(sections, key = { it.id }) { s -> homeSection(s, onPlay, onMore) }
            }
        }
    }
}

@Composable
private fun homeSection(s: Section, onPlay: (List<Channel>, Int) -> Unit, onMore: (String) -> Unit) {
    Column {
        Text(
            s.label, modifier = Modifier.padding(horizontal = 16.dp),
            fontSize = 17.sp, fontWeight = FontWeight.Black, color = C.text,
        )
    Spacer(Modifier.height(10.dp))
    // Any kind other than "channels" or "matches" falls through to the series row.
    when (s.kind) {
        "channels" -> Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The whole section list and the tapped index are passed, so playback starts at that
            // card within its section.
            s.channels.forEachIndexed { i, c -> ChannelCard(c) { onPlay(s.channels, i) } }
            // The "Plus" tile is appended after the cards only when the section reports more
            // content.
            if (s.hasMore) {
                Box(
                    modifier = Modifier
                        .width(112.dp).height(82.dp)
                        .clip(RoundedCornerShape(14.dp)).background(C.surface2)
                        .clickable { onMore(s.id) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Plus →", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = C.amber)
                }
            }
        }
        "matches" -> Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A match always starts playback at its first channel.
            s.matches.forEach { m -> MatchCard(m) { onPlay(m.channels, 0) } }
        }
        else -> Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Every card opens the whole section through onMore, not the tapped item.
            s.items.forEach { it2 ->serieCard(it2, onClick = { onMore(s.id) }) }
        }
    }
    }
}

@Composable
private fun homeFavourites(favs: List<Channel>, onPlay: (List<Channel>, Int) -> Unit) {
    Column {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Bookmark, null, tint = C.amber, modifier = Modifier.height(15.dp))
            Spacer(Modifier.width(6.dp))
            Text("Mes favoris", fontSize = 17.sp, fontWeight = FontWeight.Black, color = C.text)
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Favourites play as their own list, starting at the tapped index.
            favs.forEachIndexed { i, c -> ChannelCard(c) { onPlay(favs, i) } }
        }
    }
}
