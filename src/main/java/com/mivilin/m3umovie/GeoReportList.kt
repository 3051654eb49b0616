package com.mivilin.m3umovie

import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Report `(id, playable, reason)` per channel together with the user's country and
 * return the channel ids the server answers as `hidden`.
 */
internal suspend fun CoroutineScope.geoReportList(results: List<Triple<Int, Boolean, String>>): List<Int> {
    val arr = JSONArray()
    // Each triple becomes one entry. An empty input still sends an empty "results" array.
    for ((id, ok, reason) in results) arr.put(JSONObject().put("id", id).put("ok", ok).put("reason", reason))
    val resp = JSONObject(Api.call("api/geo/report", body = JSONObject().put("cc", Prefs.cc).put("results", arr)))
    // A response without "hidden" gives an empty list instead of an error.
    val hidden = resp.optJSONArray("hidden") ?: JSONArray()
    return List(hidden.length()) { hidden.getInt(it) }
}
