/*
 * Fetches the viewer's dashboard profile on the IO dispatcher and maps the JSON reply into
 * ProfileInfo. Missing fields become zero, empty strings or empty lists instead of raising errors.
 */
package com.mivilin.m3umovie

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/* ---------- 仪表盘数据 ---------- */

suspend fun Api.profile(): ProfileInfo = withContext(Dispatchers.IO) {
    // name/pct entries of a JSON array as pairs
    fun pairs(a: JSONArray?): List<Pair<String, Int>> = if (a == null) emptyList() else (0 until a.length()).map {
        // An entry without name or pct yields an empty string or 0.
        val o = a.getJSONObject(it); o.optString("name") to o.optInt("pct")
    }
    val o = JSONObject(call("api/me/profile"))
    // Channels keep only each entry's name and drop any other fields.
    ProfileInfo(
        minutes = o.optInt("minutes"),
        categories = pairs(o.optJSONArray("categories")),
        languages = pairs(o.optJSONArray("languages")),
        channels = o.optJSONArray("channels")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("name") } } ?: emptyList(),
        favoriteTime = o.optString("favorite_time"),
    )
}
