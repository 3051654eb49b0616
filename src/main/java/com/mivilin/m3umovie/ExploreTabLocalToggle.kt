/*
 * Click handler that flips the shared local flag between true and false.
 */
package com.mivilin.m3umovie

import androidx.compose.runtime.MutableState

internal class ExploreTabLocalToggle(private val local: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        local.value = !local.value
    }
}
