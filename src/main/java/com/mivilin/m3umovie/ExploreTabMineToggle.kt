/*
 * Click handler that flips the shared mine flag between true and false.
 */
package com.mivilin.m3umovie

import androidx.compose.runtime.MutableState

internal class ExploreTabMineToggle(private val mine: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        mine.value = !mine.value
    }
}
