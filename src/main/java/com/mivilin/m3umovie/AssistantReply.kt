package com.mivilin.m3umovie

import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Chat assistant. [history] is the prior turns, sent for context and capped to the last 6;
 *  [message]/[lang]/[cc] describe the new turn, along with the device's UTC offset in minutes. */
suspend fun assistant(history: List<ChatMsg>, message: String, lang: String, cc: String): ChatMsg = withContext(Dispatchers.IO) {
    // Keeps only the newest six turns, still oldest first, and maps fromUser to the "user" or
    // "assistant" role.
    val hist = JSONArray().apply {
        history.takeLast(6).forEach { put(JSONObject().put("role", if (it.fromUser) "user" else "assistant").put("text", it.text)) }
    }
    // The raw offset ignores daylight saving, so UTC+5:30 sends 330 all year.
    val b = JSONObject(Api.call("api/assistant", body = JSONObject()
        .put("message", message).put("lang", lang).put("country", cc)
        .put("tz", TimeZone.getDefault().rawOffset / 60000).put("history", hist)))
    // A missing "channels" array is read as empty and a missing reply as "".
    ChatMsg(false, b.optString("reply"), Api.channels(b.optJSONArray("channels") ?: JSONArray()))
}
