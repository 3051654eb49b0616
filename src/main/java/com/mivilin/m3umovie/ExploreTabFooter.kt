/*
 * Draws the grid's last cell as a spinner, a load-more button or an end message, picked from three
 * shared states read during composition, so that writes to them elsewhere recompose it. The button
 * passes hasMore, scope and pager to ExploreTabLoadMoreClick on tap.
 */
package com.mivilin.m3umovie

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

internal class ExploreTabFooter(
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val total: MutableIntState,
    private val scope: CoroutineScope,
    private val pager: ExploreTabPageCollector,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Branch order matters: loadingMore is tested first, so the spinner replaces the
            // button whenever a load is in progress, even if hasMore is also true.
            when {
                loadingMore.value -> CircularProgressIndicator(
                    color = C.amber,
                    modifier = Modifier.size(26.dp),
                    strokeWidth = 2.dp,
                )
                // remember keeps one click object across recompositions while this branch stays
                // composed, instead of allocating a new one on each pass.
                hasMore.value -> TextButton(onClick = remember { ExploreTabLoadMoreClick(hasMore, scope, pager) }) { Text("▼  Charger la suite", color = C.amber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                else -> Text("Vous avez tout vu · ${total.intValue} chaînes", color = C.mute, fontSize = 12.sp)
            }
        }
    }
}
