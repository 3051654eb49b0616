/*
 * Packages a play callback with its channel list and index as a zero-argument function.
 */
package com.mivilin.m3umovie

private class HeroPlayAction(
    private val onPlay: (List<Channel>, Int) -> Unit,
    private val channels: List<Channel>,
    private val index: Int
) : () -> Unit {
    override fun invoke() { onPlay(channels, index) }
}
