/*
 * Starts a live stream for a channel and parses the session reply into LiveInfo.
 */
package com.mivilin.m3umovie

import org.json.JSONObject

/** Démarre un flux live ; renvoie les informations de session. */
fun liveStart(channelId: Int, lang: String, audio: Boolean): LiveInfo {
    val data = Api.call(
        "api/live/start", body = JSONObject().put("channel_id", channelId).put("lang", lang).put("audio", audio)
    )
    val j = JSONObject(data)
    // Missing sid throws; missing src_lang yields an empty string, missing voice yields false.
    return LiveInfo(
        sid = j.getInt("sid"),
        srcLang = j.optString("src_lang"),
        voice = j.optBoolean("voice")
    )
}
