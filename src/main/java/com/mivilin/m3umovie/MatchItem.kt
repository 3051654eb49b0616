/*
 * Immutable value for one match: team names and logos, a Long kickoff, five Boolean status flags
 * and a list of channels.
 */
package com.mivilin.m3umovie

data class MatchItem(
    val id: Int, val league: String,
    val home: String, val away: String,
    val homeLogo: String, val awayLogo: String,
    val kickoff: Long,
    val live: Boolean, val finished: Boolean,
    val confirmed: Boolean, val alertable: Boolean, val followed: Boolean,
    val channels: List<Channel>
)
