/*
 * Adds one card per favourite channel to a lazy list, each card 158dp wide.
 */
package com.mivilin.m3umovie

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

fun LazyListScope.HomeTabFavoritesRow(favsState: MutableState<List<Channel>>, onPlay: (List<Channel>, Int) -> Unit) {
        // Mes favoris
        val favs by favsState
            // onPlay gets the whole list plus the tapped index; for example, tapping the third
            // card calls onPlay(favs, 2).
            items(favs.size) { i -> ChannelCard(favs[i], Modifier.width(158.dp), { onPlay(favs, i) }) }
    }
