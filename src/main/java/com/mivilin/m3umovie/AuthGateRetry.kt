package com.mivilin.m3umovie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** -> Réessayer : repasse en chargement et incrémente le compteur. */
internal class AuthGateRetry(
    private val loading: MutableState<Boolean>,
    private val tick: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Loading is set before the counter changes, so the retry starts from the loading state.
        loading.value = true
        tick.intValue = tick.intValue + 1
    }
}
