package com.mivilin.m3umovie

import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * One poll of `api/live/poll` for session [sid], asking for segments after [after];
 * [lang] and [audio] are passed through as query parameters.
 */
internal suspend fun CoroutineScope.livePollBlock(sid: Int, after: Int, lang: String, audio: Boolean): LivePoll {
    val j = JSONObject(
        Api.call(
            "api/live/poll",
            query = mapOf("sid" to sid.toString(), "after" to after.toString(), "lang" to lang,
                "audio" to if (audio) "1" else "0")
        )
    )
    // A poll without "segments" gives an empty list, so callers can still read the status.
    val arr = j.optJSONArray("segments") ?: JSONArray()
    return LivePoll(
        status = j.optString("status"), error = j.optString("error"),
        serverMs = j.optLong("server_ms"),
        segs = List(arr.length()) { i ->
            val s = arr.getJSONObject(i)
            // "seq" and "t" are required. "audio" is null when the key is missing or JSON null,
            // and never an empty string.
            LiveSeg(s.getInt("seq"), s.getLong("t"), s.optLong("dur"),
                s.optString("src"), s.optString("text"), s.optString("gender"), s.optInt("spk"),
                if (s.isNull("audio")) null else s.getString("audio"))
        }
    )
}
