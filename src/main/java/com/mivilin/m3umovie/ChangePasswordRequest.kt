package com.mivilin.m3umovie

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Change password, adopting the token the server returns, if any. */
suspend fun changePassword(old: String, new: String) = withContext(Dispatchers.IO) {
    val r = Api.call("api/auth/password", body = JSONObject().put("old", old).put("new", new))
    // A missing or empty token counts as none, so the current one stays.
    val t = JSONObject(r).optString("token").takeIf { it.isNotEmpty() }
    // Session and prefs are set together so they hold the same token.
    if (t != null) { Session.token = t; Prefs.token = t }
}
