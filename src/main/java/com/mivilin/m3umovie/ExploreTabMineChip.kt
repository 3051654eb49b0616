/*
 * Renders the "Ma langue" filter chip. Its selected state follows the shared mine flag, and
 * clicking it flips that flag through ExploreTabMineToggle.
 */
package com.mivilin.m3umovie

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.SelectableChipColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ExploreTabMineChip(private val chipColors: SelectableChipColors, private val mine: MutableState<Boolean>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The toggle is remembered without a key, so it keeps the state object that was passed on
        // the first composition.
        FilterChip(mine.value, remember { ExploreTabMineToggle(mine) }, { Text("Ma langue") }, colors = chipColors)
    }

}
