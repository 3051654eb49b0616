/*
 * Category chip click handler: clicking the facet that is already selected clears the selection to
 * null; clicking any other facet selects it.
 */
package com.mivilin.m3umovie

import androidx.compose.runtime.MutableState

internal class ExploreTabCategoryToggle(private val facet: Facet, private val cat: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        cat.value = if (cat.value == facet.name) null else facet.name
    }
}
