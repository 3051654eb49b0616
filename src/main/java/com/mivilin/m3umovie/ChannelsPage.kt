/*
 * Requests one page of channels, sorted by score, and wraps the items with the server's total and
 * its more-pages flag.
 */
package com.mivilin.m3umovie

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Paged channel browse, score-sorted, filterable by search text, category, language and country. */
suspend fun channelsPage(q: String?, category: String?, language: String?, country: String?, lang: String, cc: String, limit: Int, offset: Int): Page = withContext(Dispatchers.IO) {
    // limit and offset are sent as strings; offset 40 with limit 20 asks for the third page.
    val b = JSONObject(Api.call("api/channels", query = mapOf(
        "q" to q, "category" to category, "language" to language, "country" to country, "sort" to "score",
        "lang" to lang, "cc" to cc, "limit" to limit.toString(), "offset" to offset.toString())))
    // A missing items array throws, a missing total gives 0, and a missing has_more gives false.
    Page(Api.channels(b.getJSONArray("items")), b.optInt("total"), b.optBoolean("has_more"))
}
