/*
 * Ends a Compose disposable effect by detaching the given lifecycle observer from its owner's
 * lifecycle when the effect is disposed.
 */
package com.mivilin.m3umovie

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
