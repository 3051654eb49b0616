package com.mivilin.m3umovie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The ExploreTab screen: its search, category, filter and paging state, the loading of
// channels and facets, and the layout of chips, status messages and the channel grid.
@Composable
internal fun ExploreTab(lang: String, cc: String, preset: String?, onPlay: (List<Channel>, Int) -> Unit) {
    var query by remember { mutableStateOf("") }
    // Keyed on preset, so a new preset replaces any category picked by hand.
    var cat by remember(preset) { mutableStateOf(preset) }
    var mine by remember { mutableStateOf(false) }
    var local by remember { mutableStateOf(false) }
    var facets by remember { mutableStateOf<Facets?>(null) }
    var items by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var total by remember { mutableIntStateOf(0) }
    var hasMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    val gridState = rememberLazyGridState()
    // Facets load once. If they fail, this stays null and only the fixed chips show.
    LaunchedEffect(Unit) { facets = runCatching { Api.facets() }.getOrNull() }
    // The geo check runs again whenever the list grows or shrinks.
    LaunchedEffect(items.size) { GeoProbe.check(items) }
    LaunchedEffect(query, cat, mine, local, retry) {
        // Only a typed query waits 350 ms. Any key change restarts this effect and cancels a
        // pending wait or request, so fast typing sends one request. Clearing the query or
        // changing a chip reloads at once.
        if (query.isNotEmpty()) delay(350)
        loading = true; error = false
        // The language and country filters are sent only while their chips are on. A failure
        // clears the list and stops paging.
        runCatching { Api.channelsPage(query, cat, if (mine) lang else null, if (local) cc else null, lang, cc, 0) }
            .onSuccess { items = it.items; total = it.total; hasMore = it.hasMore }
            .onFailure { error = true; items = emptyList(); hasMore = false }
        loading = false
        // After a new first page, the grid goes back to the top.
        runCatching { gridState.scrollToItem(0) }
    }
    LaunchedEffect(gridState) {
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { last ->
            if (!hasMore || loadingMore || loading) return@collect
            // Loads the next page once the last visible grid index is within 6 of the loaded
            // count. For example, with 40 items it fires at index 34 or later.
            if (last >= items.size - 6) {
                // This is set before launching, so later scroll emissions are skipped by the guard
                // above until this page returns.
                loadingMore = true
                // The request runs in a child coroutine so the scroll collector keeps receiving
                // positions.
                launch {
                    runCatching {
                        // The next page starts at the count already loaded.
                        Api.channelsPage(query, cat, if (mine) lang else null, if (local) cc else null, lang, cc, items.size)
                    }.onSuccess { items = items + it.items; total = it.total; hasMore = it.hasMore }
                    // This is cleared on failure too, leaving items and hasMore unchanged, so
                    // scrolling again retries the same offset.
                    loadingMore = false
                }
            }
        }
    }
    val chipColors = FilterChipDefaults.filterChipColors(
        containerColor = C.Surface, labelColor = C.Text,
        selectedContainerColor = C.Amber, selectedLabelColor = C.OnAmber)
    Column(Modifier.fillMaxSize().background(C.Bg).statusBarsPadding().padding(top = 12.dp)) {
        OutlinedTextField(value = query, onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("Rechercher") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true, shape = RoundedCornerShape(16.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                FilterChip(selected = mine, onClick = { mine = !mine }, label = { Text("Ma langue") },
                    colors = chipColors)
            }
            item {
                FilterChip(selected = local, onClick = { local = !local },
                    label = { Text("Proche de moi") }, colors = chipColors)
            }
            item {
                FilterChip(selected = cat == null, onClick = { cat = null }, label = { Text("Toutes") },
                    colors = chipColors)
            }
            // Tapping the selected category again clears it, which is the same as choosing
            // "Toutes".
            items(facets?.categories ?: emptyList()) { c ->
                FilterChip(selected = cat == c, onClick = { cat = if (cat == c) null else c }, label = { Text(c) },
                    colors = chipColors)
            }
        }
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.Amber)
            }
            error -> Centered {
                Text("Connexion au serveur impossible", color = C.Text)
                Spacer(Modifier.height(10.dp))
                // Bumping this key reruns the load with unchanged filters.
                Button(onClick = { retry++ },
                    colors = ButtonDefaults.buttonColors(containerColor = C.Amber, contentColor = C.OnAmber)) {
                    Text("Réessayer")
                }
            }
            items.isEmpty() -> Centered { Text("Aucun résultat", color = C.Muted) }
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(158.dp),
                state = gridState,
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text("$total chaînes", color = C.Muted, modifier = Modifier.padding(bottom = 4.dp))
                }
                // Hidden channels are left out only when drawn. Playback gets this filtered list
                // and an index into it.
                val visible = items.filter { c -> c.id !in Session.hidden }
                // The key includes the source, so equal ids from different sources stay distinct.
                items(visible.size, key = { i ->
                    val c = visible[i]; "${c.source}|${c.id}"
                }) { i ->
                    val c = visible[i]
                    ChannelCard(c) {
                        GeoProbe.rememberThumb(c); Recents.remember(c)
                        onPlay(visible, i)
                    }
                }
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth().padding(18.dp), contentAlignment = Alignment.Center) {
                        when {
                            loadingMore -> CircularProgressIndicator(color = C.Amber, strokeWidth = 2.dp)
                            // The end note shows only once every page is loaded and there was at
                            // least one result.
                            !hasMore && total > 0 -> Text("Fin des résultats · $total chaînes", color = C.Muted)
                        }
                    }
                }
            }
        }
    }
}
