package com.mivilin.m3umovie

import androidx.compose.runtime.MutableState

/** Lambda that clears the personalization info text. */
internal class ClearInfoAction(private val info: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Clears the text by setting null, not an empty string.
        info.value = null
    }
}
