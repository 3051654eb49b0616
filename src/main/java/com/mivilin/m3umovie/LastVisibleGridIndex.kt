package com.mivilin.m3umovie

import androidx.compose.foundation.lazy.grid.LazyGridState

// Last visible index in a lazy grid — drives grid pagination.
internal class LastVisibleGridIndex(private val gridState: LazyGridState) : () -> Int {
    override fun invoke(): Int {
        // Yields -1 while nothing is visible, such as before first layout.
        return gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
    }
}
