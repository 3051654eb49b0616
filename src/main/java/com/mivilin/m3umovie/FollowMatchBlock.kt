/*
 * Posts an on/off follow flag for one match, sent as fixture_id.
 */
package com.mivilin.m3umovie

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun CoroutineScope.followMatchBlock(id: Int, on: Boolean) {
    Api.call("api/matches/follow", body = JSONObject().put("fixture_id", id).put("on", on))
}
