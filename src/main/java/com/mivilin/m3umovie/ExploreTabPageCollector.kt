/*
 * Checks each emitted last-visible index against the loaded list and, near the end, fetches one
 * page at offset items.size. The new page is appended without duplicate ids, and total and hasMore
 * are updated. The filter states are shared with the tab, so a page is applied only if they did
 * not change during the request.
 */
package com.mivilin.m3umovie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects last-visible-index emissions and fetches the next channel page when
 * the user nears the end of the loaded list (and more pages are available).
 */
internal class ExploreTabPageCollector(
    private val scope: CoroutineScope,
    private val hasMore: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<Channel>>,
    private val query: MutableState<String>,
    private val cat: MutableState<String?>,
    private val mine: MutableState<Boolean>,
    private val local: MutableState<Boolean>,
    private val lang: String,
    private val cc: String,
    private val total: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(last: Int) {
        // A fetch starts only when no load is running and the index is within six of the end. For
        // example, with 40 items, index 34 or higher triggers a fetch. An empty list is left to
        // the initial load.
        if (hasMore.value && !loadingMore.value && !loading.value && items.value.isNotEmpty() && last >= items.value.size - 6) {
            loadingMore.value = true
            // The filters are copied before the suspending call, so a reply that arrives after the
            // query or a filter changed is dropped instead of being mixed into the new results.
            val qAtCall = query.value
            val categoryAtCall = cat.value
            val mineAtCall = mine.value
            val localAtCall = local.value
            runCatching {
                Api.channelsPage(
                    query.value,
                    cat.value,
                    if (mine.value) lang else null,
                    if (local.value) cc else null,
                    lang,
                    cc,
                    items.value.size
                )
            }.onSuccess { p ->
                if (qAtCall == query.value && categoryAtCall == cat.value && mineAtCall == mine.value && localAtCall == local.value) {
                    // Ids that are already loaded are filtered out, so overlapping pages do not
                    // list the same channel twice.
                    val seen = items.value.map { it.id }.toHashSet()
                    items.value = items.value + p.items.filter { it.id !in seen }
                    total.intValue = p.total
                    hasMore.value = p.hasMore
                }
            }
            // This line also runs after a failure, because runCatching holds the error, so a later
            // emission can retry paging.
            loadingMore.value = false
        }
    }
}
