/*
 * Renders the "Toutes" filter chip. It is selected while no category is chosen, and clicking it
 * resets the shared category state through ExploreTabCategoryClear.
 */
package com.mivilin.m3umovie

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.SelectableChipColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ExploreTabCategoryChip(private val cat: MutableState<String?>, private val chipColors: SelectableChipColors) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The clear handler is remembered with cat as its key, so a different state object gets a
        // new handler rather than the earlier one.
        FilterChip(cat.value == null, remember(cat) { ExploreTabCategoryClear(cat) }, { Text("Toutes") }, colors = chipColors)
    }

}
