/*
 * Maps each entry of the follows array to a FollowInfo, keeping the server's order.
 */
package com.mivilin.m3umovie

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Load the followed matches from `api/matches/follows`.
 */
internal suspend fun CoroutineScope.followsList(): List<FollowInfo> {
    // A missing follows key throws here rather than giving an empty list.
    val arr = JSONObject(Api.call("api/matches/follows")).getJSONArray("follows")
    return (0 until arr.length()).map { i ->
        val fx = arr.getJSONObject(i)
        // Only id must exist; the other fields default to empty, 0 or false.
        FollowInfo(
            id = fx.getInt("id"), league = fx.optString("league"), home = fx.optString("home"),
            away = fx.optString("away"), kickoff = fx.optLong("kickoff"),
            confirmed = fx.optBoolean("confirmed"),
            channelId = fx.optInt("channel_id"), channel = fx.optString("channel")
        )
    }
}
