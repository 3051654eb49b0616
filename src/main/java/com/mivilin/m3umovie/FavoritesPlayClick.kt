/*
 * Click handler that forwards the captured list and index to onPlay.
 */
package com.mivilin.m3umovie

internal class FavoritesPlayClick(
    private val onPlay: (List<Channel>, Int) -> Unit,
    private val favs: List<Channel>,
    private val i: Int
) : () -> Unit {
    override fun invoke() = onPlay(favs, i)
}
