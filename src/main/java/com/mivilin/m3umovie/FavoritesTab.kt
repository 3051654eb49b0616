/*
 * Shows the saved favourite channels as an adaptive grid of cards, or a placeholder text when
 * there are none. Tapping a card passes the whole favourites list and that card's index to onPlay.
 */
package com.mivilin.m3umovie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FavoritesTab(onPlay: (List<Channel>, Int) -> Unit) { 
    // remember has no key, so favorites are read once when this tab enters composition and are not
    // re-read while it stays shown.
    val favs = remember { Prefs.favorites() }
    Column(Modifier.fillMaxSize().background(C.bg).statusBarsPadding().padding(top = 12.dp)) {
        Text("Mes favoris", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        // GridCells.Adaptive(158.dp) fits as many columns as the width allows: on 360dp, 328dp
        // remains after padding, giving exactly two columns with the 12dp gap.
        if (favs.isEmpty()) Centered { Text("Aucun favori", color = C.mute) }
        else LazyVerticalGrid(GridCells.Adaptive(158.dp), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Items are built by index so each card can report its own position alongside the
            // unchanged list.
            items(favs.size) { i ->
                ChannelCard(favs[i]) { onPlay(favs, i) }
            }
        }
    }
}
