/*
 * Adds one lazy item per channel in shown, each drawn by ChannelItem sharing the list and onPlay.
 */
package com.mivilin.m3umovie

import androidx.compose.foundation.lazy.LazyListScope

class FavoritesRowContent(
    private val shown: List<Channel>,
    private val onPlay: (List<Channel>, Int) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.items(shown.size) { ChannelItem(shown, onPlay).run { invoke(it) } }
    }
}
