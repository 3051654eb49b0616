package com.mivilin.m3umovie

import org.json.JSONObject

/** Matchs du jour, selon le fuseau horaire local. */
fun matchesToday(): List<MatchItem> {
    // tz is sent so that "today" follows the device's local day.
    val data = Api.call("api/matches/today", query = mapOf("tz" to Api.tzMin().toString()))
    val arr = JSONObject(data).getJSONArray("matches")
    return (0 until arr.length()).map { Api.matchFrom(arr.getJSONObject(it)) }
}
