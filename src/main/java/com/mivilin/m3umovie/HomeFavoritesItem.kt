/*
 * Draws a bold title above a horizontally scrolling row of favorite channels, whose items come
 * from FavoritesRowContent built over the current favorites list and onPlay. Each card gets an
 * action that calls onPlay with that list and the card's index.
 */
package com.mivilin.m3umovie

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Header and horizontal row of favorite channels.
 */
class HomeFavoritesItem(
    private val onPlay: (List<Channel>, Int) -> Unit,
    private val favs: MutableState<List<Channel>>,
) {
    /**
     * Extension on LazyItemScope so it can be placed inside a parent lazy list item; it only reads
     * favs, never writes it.
     */
    @Composable
    fun LazyItemScope.invoke() {
        Column {
            Text(
                "Mes favoris",
                color = C.text,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            // A fixed 10dp gap separates the title from the row.
            Spacer(Modifier.height(10.dp))
            // The row's 16dp horizontal padding matches the title's, so the first card lines up
            // with the heading text.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                // Row content is kept across recompositions until onPlay changes; favorites are read when it runs.
                content = remember<LazyListScope.() -> Unit>(onPlay) {
                    { FavoritesRowContent(favs.value, onPlay).invoke(this) }
                },
            )
        }
    }}
