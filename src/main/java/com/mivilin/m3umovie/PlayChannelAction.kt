/*
 * Zero-argument action that calls onPlay with the stored list and index.
 */
package com.mivilin.m3umovie

class PlayChannelAction(
    private val onPlay: (List<Channel>, Int) -> Unit,
    private val shown: List<Channel>,
    private val i: Int,
) : (() -> Unit) {
    override fun invoke() {
        onPlay(shown, i)
    }
}
