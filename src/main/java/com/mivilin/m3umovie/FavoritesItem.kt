/*
 * Draws the favourite at grid index i as a ChannelCard whose click calls onPlay with the whole
 * favourites list and that index.
 */
package com.mivilin.m3umovie

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class FavoritesItem(
    private val favs: List<Channel>,
    private val onPlay: (List<Channel>, Int) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, i: Int) {
        ChannelCard(favs[i], onClick = FavoritesPlayClick(onPlay, favs, i))
    }
}
