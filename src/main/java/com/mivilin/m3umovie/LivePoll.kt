/*
 * One poll result with a status, error text, a serverMs value and LiveSeg entries.
 */
package com.mivilin.m3umovie

data class LivePoll(val status: String, val error: String, val serverMs: Long, val segs: List<LiveSeg>)
