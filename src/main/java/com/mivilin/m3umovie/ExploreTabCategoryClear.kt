/*
 * Click handler that sets the shared category selection back to null, which means all categories.
 */
package com.mivilin.m3umovie

import androidx.compose.runtime.MutableState

internal class ExploreTabCategoryClear(private val cat: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        cat.value = null
    }
}
