package com.mivilin.m3umovie

internal class HomeTabRetryClick(
    private val attempt: androidx.compose.runtime.MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Only the change matters. Each tap yields a new count for observers to react to.
        attempt.intValue = attempt.intValue + 1
    }
}
