/*
 * Fetches the news bulletin for a language and country off the main thread and maps each returned
 * segment to a Segment.
 */
package com.mivilin.m3umovie

import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** News bulletin segments for a market. */
suspend fun bulletin(lang: String, cc: String): List<Segment> = withContext(Dispatchers.IO) {
    // tz is the device's raw UTC offset in minutes, ignoring daylight saving; for example, 3600000
    // ms becomes 60.
    val b = JSONObject(Api.call("api/bulletin", query = mapOf("lang" to lang, "country" to cc,
        "tz" to (TimeZone.getDefault().rawOffset / 60000).toString())))
    // A missing segments array, id or text throws; other fields default to empty strings, and
    // channel defaults to null.
    b.getJSONArray("segments").let { a -> (0 until a.length()).map { i ->
        a.getJSONObject(i).let { o ->
            Segment(o.getString("id"), o.optString("tag"), o.optString("title"), o.getString("text"),
                o.optJSONObject("channel")?.let(Api::channelFrom), o.optString("image"))
        }
    } }
}
