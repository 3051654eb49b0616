package com.mivilin.m3umovie

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Send a heartbeat and, if the response carries a `user`, hand it to Session.
 */
internal suspend fun CoroutineScope.heartbeatBlock() {
    val resp = JSONObject(Api.call("api/auth/heartbeat", body = JSONObject()))
    // Without a "user" object, Session.user keeps its current value.
    val user = resp.optJSONObject("user") ?: return
    Session.user = Api.userFrom(user)
}
