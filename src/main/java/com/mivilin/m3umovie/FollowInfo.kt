/*
 * Holds a match's league, both teams, kickoff, confirmed flag and channel id and name.
 */
package com.mivilin.m3umovie

data class FollowInfo(val id: Int, val league: String, val home: String, val away: String,
                      val kickoff: Long, val confirmed: Boolean, val channelId: Int, val channel: String)
