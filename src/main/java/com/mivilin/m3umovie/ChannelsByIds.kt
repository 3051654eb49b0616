/*
 * Loads channels for a list of ids with one comma-joined query; for example, [3, 7] sends ids=3,7.
 */
package com.mivilin.m3umovie

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Channels by id. */
suspend fun byIds(ids: List<Int>): List<Channel> = withContext(Dispatchers.IO) {
    // An empty id list returns at once without a network call.
    if (ids.isEmpty()) emptyList()
    else Api.channels(JSONArray(Api.call("api/channels", query = mapOf("ids" to ids.joinToString(",")))))
}
