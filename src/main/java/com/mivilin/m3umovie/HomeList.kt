/*
 * Requests the Home layout with language, country, local hour and timezone, then builds one
 * Section per returned section, keeping the server's order.
 */
package com.mivilin.m3umovie

import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Load the Home sections, each with its channels and, if present, its matches.
 */
internal suspend fun CoroutineScope.homeList(lang: String, cc: String): List<Section> {
    // A response without sections throws rather than producing an empty Home.
    val sections = JSONObject(
        Api.call(
            "api/home", query = mapOf(
                "lang" to lang, "country" to cc,
                // Device-local hour of day and timezone offset.
                "h" to Calendar.getInstance().get(Calendar.HOUR_OF_DAY).toString(),
                "tz" to Api.tzMin().toString()
            )
        )
    ).getJSONArray("sections")
    return List(sections.length()) { si ->
        val s = sections.getJSONObject(si)
        // Matches stay optional: when the key is absent the section gets emptyList, so callers
        // never see null.
        val matches = s.optJSONArray("matches")
        // Id and title are required; style defaults to row, and an empty category becomes null,
        // e.g. "" gives null.
        Section(
            id = s.getString("id"), title = s.getString("title"),
            subtitle = s.optString("subtitle"), style = s.optString("style", "row"),
            category = s.optString("category").ifEmpty { null },
            channels = Api.channels(s.optJSONArray("channels") ?: JSONArray()),
            matches = if (matches == null) emptyList()
            else List(matches.length()) { Api.matchFrom(matches.getJSONObject(it)) }
        )
    }
}
