package com.mivilin.m3umovie

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** "Charger la suite": asks the page collector for the next page, as a scroll to the end would. */
internal class ExploreTabLoadMoreClick(
    private val hasMore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pager: ExploreTabPageCollector,
) : () -> Unit {
    override fun invoke() {
        if (hasMore.value) scope.launch { pager.emit(Int.MAX_VALUE) }
    }
}
