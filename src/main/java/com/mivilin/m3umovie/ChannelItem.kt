package com.mivilin.m3umovie

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ChannelItem(
    private val shown: List<Channel>,
    private val onPlay: (List<Channel>, Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(i: Int) {
        // i must lie within shown, else this throws IndexOutOfBoundsException.
        // Fixed width keeps every card in the row equal.
        ChannelCard(shown[i], Modifier.width(158.dp), PlayChannelAction(onPlay, shown, i))
    }
}
