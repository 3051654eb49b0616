/*
 * Retry handler: each call raises the shared attempt counter by one.
 */
package com.mivilin.m3umovie

import androidx.compose.runtime.MutableIntState

internal class HomeTabRetryClick(
    private val attempt: MutableIntState
) : () -> Unit {
    override fun invoke() {
        attempt.intValue = attempt.intValue + 1
    }
}
