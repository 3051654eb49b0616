/*
 * Compose screens for picking a viewing language, the home feed and the explore grid, each loading
 * its data from Api inside a LaunchedEffect wrapped in runCatching. A null result stands for
 * loading and a failed Result for the retry view. Each retry button bumps a counter that is a key
 * of the effect, so the same request runs again. The channel lists that are shown go to
 * GeoProbe.check, and a tap hands onPlay the whole list with the tapped index. ExploreTab shares
 * its filter and paging state objects with a page collector that appends further pages as the grid
 * scrolls.
 */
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// ── Choix de la langue (sélectionnable) ─────────────────────────

@Composable
fun LanguageScreen(current: String, cc: String, onDone: (String) -> Unit) {
    // Null means the request is still running; a Result tells a failed load apart from a loaded
    // one.
    var facets by remember { mutableStateOf<Result<Facets>?>(null) }
    // Only used as an effect key: incrementing it restarts the facets request.
    var retry by remember { mutableIntStateOf(0) }
    // Pré-sélectionne la langue actuelle, à défaut celle de l'appareil.
    var selected by remember { mutableStateOf(current.ifEmpty { Prefs.deviceLanguageName() }) }
    var query by remember { mutableStateOf("") }

    // Setting facets back to null first brings the spinner back on every retry. runCatching turns
    // a thrown request error into a failed Result, so the screen shows the retry view instead of
    // crashing.
    LaunchedEffect(retry) { facets = null; facets = runCatching { Api.facets() } }
    val f = facets?.getOrNull()
    // Falls back to the raw code when facets are not loaded or no country has that code; with cc
    // "XX" and no match, the text shows "(XX)".
    val countryName = f?.countries?.find { it.code == cc }?.name ?: cc

    Column(
        Modifier
            .fillMaxSize()
            .background(C.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(20.dp),
    ) {
        Text("Bienvenue sur M3U MOVIE", color = C.amber, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("Dans quelle langue voulez-vous regarder la télé ?",
            color = C.text, fontSize = 26.sp, fontWeight = FontWeight.Black, lineHeight = 31.sp)
        Text(
            "Nous placerons en priorité les chaînes de cette langue, puis celles de votre pays ($countryName).",
            color = C.mute, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp, bottom = 14.dp),
        )

        // Order matters: facets == null is checked first for loading, so reaching f == null means
        // the Result holds a failure.
        when {
            facets == null -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.amber)
            }
            f == null -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Connexion au serveur impossible", color = C.text)
                    Spacer(Modifier.height(10.dp))
                    Button(onClick = { retry++ }, colors = ButtonDefaults.buttonColors(containerColor = C.amber, contentColor = C.onAmber)) { Text("Réessayer") }
                }
            }
            else -> {
                OutlinedTextField(
                    value = query, onValueChange = { query = it }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                    placeholder = { Text("Rechercher une langue") }, leadingIcon = { Text("🔍") },
                )
                Spacer(Modifier.height(10.dp))
                // Case-insensitive substring filter that keeps every language while the query is
                // blank; a query of "an" keeps any name containing "an", "AN" or "An".
                val langs = f.languages.filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Language names serve as item keys, so they must be unique within the list.
                    items(langs, key = { it.name }) { t ->
                        Button(onClick = { selected = t.name },
                            modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (t.name == selected) C.amber else Color.Transparent,
                                contentColor = C.text,
                            )) { Text(t.name, fontWeight = FontWeight.SemiBold) }
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Validation possible seulement une fois les langues chargées et une langue choisie.
        val canValidate = f != null && selected.isNotBlank()
        // Sends the selected name even when the search filter currently hides its button, and it
        // may be the preselected value rather than a tapped one.
        Button(onClick = { onDone(selected) }, enabled = canValidate,
            modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = C.amber, contentColor = C.onAmber),
        ) { Text("Voir les chaînes", fontWeight = FontWeight.Bold) }
    }
}

@Composable
fun HomeTab(
    lang: String,
    cc: String,
    onPlay: (List<Channel>, Int) -> Unit,
    onMore: (String) -> Unit,
    onLang: () -> Unit,
    onPaywall: () -> Unit,
) {
    // Starts empty, so the favourites row stays hidden until the load succeeds.
    var favs by remember { mutableStateOf(emptyList<Channel>()) }
    LaunchedEffect(Unit) {
        // Runs once per entry into composition; a failed lookup gives an empty list and the
        // favourites row is simply not shown.
        favs = runCatching { Api.byIds(Prefs.favorites().map { it.id }) }.getOrDefault(emptyList())
    }
    val access = Session.user?.access
    var data by remember { mutableStateOf<Result<List<Section>>?>(null) }
    // Bumped by the retry button to relaunch the home request
    var attempt by remember { mutableIntStateOf(0) }
    // Keyed on lang, cc and attempt, so a language or country change and each retry tap all
    // restart the request. Resetting data to null shows the spinner meanwhile.
    LaunchedEffect(lang, cc, attempt) {
        data = null
        data = runCatching { Api.home(lang, cc) }
    }
    // Remembered, so the greeting keeps the hour read on first composition. Hours 5 to 17 give
    // "Bonjour" and the rest "Bonsoir": 17 gives Bonjour, 18 and 4 give Bonsoir.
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
        // Copied into a local so the null and failure checks below can narrow it, which a
        // delegated state property does not allow.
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
            val sections = r.getOrThrow()
            // Probe every distinct channel shown on the home screen
            LaunchedEffect(sections) {
                // Gathers the section channels and the channels of every match, then keeps one per
                // id, so a channel that appears in several sections is probed once. The effect
                // only runs again when a new sections list arrives.
                GeoProbe.check(
                    sections.flatMap { s -> s.channels + s.matches.flatMap { it.channels } }.distinctBy { it.id },
                )
            }
            // The list below is still composed after this message, holding at most the banner and
            // the favourites.
            if (sections.isEmpty()) {
                Centered { Text("Aucun contenu", color = C.mute) }
            }
            LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                // The subscription banner is added only for the "trial" and "expired" access
                // modes, and never when there is no user or access.
                if (access != null && (access.mode == "trial" || access.mode == "expired")) {
                    HomeTabSubscriptionBanner(access, onPaywall)
                }
                if (favs.isNotEmpty()) {
                    item { homeFavourites(favs, onPlay) }
                }
                // Section ids are the lazy item keys, so they must be unique.
                items(sections, key = { it.id }) { s -> homeSection(s, onPlay, onMore) }
            }
        }
    }
}

/**
 * Draws one home section inside the home list; for card rows a tap plays within that section's own
 * channel list.
 */
@Composable
private fun homeSection(s: Section, onPlay: (List<Channel>, Int) -> Unit, onMore: (String) -> Unit) {
    // A section is drawn by its style: "hero" is the pager, "matches" the fixtures row with its
    // follow dialog, and any other style a row of channel cards.
    when (s.style) {
        "hero" -> { HeroPager(s.channels, onPlay); return }
        "matches" -> { MatchesRow(s.title, s.subtitle, s.matches, onPlay); return }
    }
    Column {
        Text(
            s.title, modifier = Modifier.padding(horizontal = 16.dp),
            fontSize = 17.sp, fontWeight = FontWeight.Black, color = C.text,
        )
    Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each card passes the section's full channel list and its own index, so the player
            // can move to neighbouring channels of the same row.
            s.channels.forEachIndexed { i, c -> ChannelCard(c, Modifier.width(158.dp)) { onPlay(s.channels, i) } }
            // The "Plus" tile is appended after the cards only when the section has a category,
            // which Explore takes as its preset.
            if (s.category != null) {
                Box(
                    modifier = Modifier
                        .width(112.dp).height(82.dp)
                        .clip(RoundedCornerShape(14.dp)).background(C.surface2)
                        .clickable(onClick = SectionMoreAction(onMore, s)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Plus →", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = C.amber)
                }
            }
        }
    }
}

/**
 * Draws the favourites row; a tap plays within the favourites list in the order the lookup
 * returned it.
 */
@Composable
private fun homeFavourites(favs: List<Channel>, onPlay: (List<Channel>, Int) -> Unit) {
    Column {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative icon with no content description, sized by height only.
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
            favs.forEachIndexed { i, c -> ChannelCard(c, Modifier.width(158.dp)) { onPlay(favs, i) } }
        }
    }
}

// The ExploreTab screen: its search, category, filter and paging state, the loading of
// channels and facets, and the layout of chips, status messages and the channel grid.
@Composable
internal fun ExploreTab(lang: String, cc: String, preset: String?, onPlay: (List<Channel>, Int) -> Unit) {
    // The states are held as objects too, for the chips, the page collector and the footer.
    val queryState = remember { mutableStateOf("") }; var query by queryState
    // Remembered with preset as key, so a new preset builds a new category state holding that
    // preset. Because the pager below is remembered with catState as key, it also gets a fresh
    // collector.
    val catState = remember(preset) { mutableStateOf(preset) }; var cat by catState
    val mineState = remember { mutableStateOf(false) }; var mine by mineState
    val localState = remember { mutableStateOf(false) }; var local by localState
    var facets by remember { mutableStateOf<Facets?>(null) }
    val itemsState = remember { mutableStateOf<List<Channel>>(emptyList()) }; var items by itemsState
    val totalState = remember { mutableIntStateOf(0) }; var total by totalState
    val hasMoreState = remember { mutableStateOf(false) }; var hasMore by hasMoreState
    val loadingState = remember { mutableStateOf(true) }; var loading by loadingState
    val loadingMoreState = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    val gridState = rememberLazyGridState()
    // Facets are loaded once, and a failure leaves them null, so only the three fixed chips
    // appear.
    LaunchedEffect(Unit) { facets = runCatching { Api.facets() }.getOrNull() }
    // Keyed on the list size, so the probe runs again after each appended page or size-changing
    // reload; a new list of the same length is not probed again.
    LaunchedEffect(items.size) { GeoProbe.check(items) }
    // Any change of query, category, "mine", "local" or retry cancels the running load and starts
    // over at page 0.
    LaunchedEffect(query, cat, mine, local, retry) {
        // Debounce: each keystroke cancels this effect during the 350 ms wait, so only a pause
        // starts a request; an empty query loads at once.
        if (query.isNotEmpty()) delay(350)
        loading = true; error = false
        // "mine" filters on the viewing language and "local" on the country code; lang and cc are
        // also always sent, and the page index is 0.
        runCatching { Api.channelsPage(query, cat, if (mine) lang else null, if (local) cc else null, lang, cc, 0) }
            .onFailure { ensureActive() }      // a load cancelled by newer filters writes nothing
            .onSuccess { items = it.items; total = it.total; hasMore = it.hasMore }
            .onFailure { error = true; items = emptyList(); hasMore = false }
        // Cleared after success and failure alike, so the grid, the empty message or the retry
        // view takes the spinner's place.
        loading = false
        // After a new first page, the grid goes back to the top. The grid was out of composition
        // while loading, so the scroll is requested for its next layout rather than forced now.
        gridState.requestScrollToItem(0)
    }
    // The scope outlives recompositions and is shared by the collector and the footer button for
    // their page loads.
    val scope = rememberCoroutineScope()
    // Paging: the collector drops a page that arrives after the filters changed and skips ids
    // already loaded; the footer's button goes through the same collector.
    val pager = remember(catState) { ExploreTabPageCollector(scope, hasMoreState, loadingMoreState, loadingState,
        itemsState, queryState, catState, mineState, localState, lang, cc, totalState) }
    // snapshotFlow reads LastVisibleGridIndex against the grid state and emits only when the value
    // changes, and the collector receives each emission. The effect restarts when a new collector
    // is made for a new preset.
    LaunchedEffect(gridState, pager) { snapshotFlow(LastVisibleGridIndex(gridState)).collect(pager) }
    val chipColors = FilterChipDefaults.filterChipColors(
        containerColor = C.surface, labelColor = C.text,
        selectedContainerColor = C.amber, selectedLabelColor = C.onAmber)
    Column(Modifier.fillMaxSize().background(C.bg).statusBarsPadding().padding(top = 12.dp)) {
        OutlinedTextField(value = query, onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("Rechercher") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true, shape = RoundedCornerShape(16.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips' classes are called as composables, not handed on as lambdas.
            item { ExploreTabMineChip(chipColors, mineState).invoke(this) }
            item { ExploreTabLocalChip(chipColors, localState).invoke(this) }
            item { ExploreTabCategoryChip(catState, chipColors).invoke(this) }
            // A chip counts as selected when the current category equals its name; its click goes
            // through ExploreTabCategoryToggle with the shared category state.
            items(facets?.categories ?: emptyList()) { c ->
                FilterChip(selected = cat == c.name, onClick = ExploreTabCategoryToggle(c, catState), label = { Text(c.name) },
                    colors = chipColors)
            }
        }
        when {
            // Checked before the error and the results, so the grid leaves composition during
            // every first-page load.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.amber)
            }
            error -> Centered {
                Text("Connexion au serveur impossible", color = C.text)
                Spacer(Modifier.height(10.dp))
                Button(onClick = { retry++ },
                    colors = ButtonDefaults.buttonColors(containerColor = C.amber, contentColor = C.onAmber)) {
                    Text("Réessayer")
                }
            }
            // Empty means the server returned nothing; if every returned channel is hidden, the
            // grid still shows with just its header and footer.
            items.isEmpty() -> Centered { Text("Aucun résultat", color = C.mute) }
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(158.dp),
                state = gridState,
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    // Shows the server's total, which is not the number of cards drawn once hidden
                    // channels are filtered out.
                    Text("$total chaînes", color = C.mute, modifier = Modifier.padding(bottom = 4.dp))
                }
                // Hidden channels are filtered at draw time. onPlay receives this filtered list,
                // so index i points at the tapped card.
                val visible = items.filter { c -> c.id !in Session.hidden }
                // Keyed by channel id, which the collector keeps unique.
                items(visible.size, key = { i -> visible[i].id }) { i ->
                    val c = visible[i]
                    ChannelCard(c) {
                        onPlay(visible, i)
                    }
                }
                // The footer spans a full grid row and shares the collector, so a manual load
                // follows the same rules as a scroll-triggered one.
                item(span = { GridItemSpan(maxLineSpan) }) { ExploreTabFooter(loadingMoreState, hasMoreState, totalState, scope, pager).invoke(this) }
            }
        }
    }
}
