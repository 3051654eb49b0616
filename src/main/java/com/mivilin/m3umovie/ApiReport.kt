/*
 * Sends line feedback for one channel, always with ok set to true and the stored cc.
 */
package com.mivilin.m3umovie

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/* ---------- 线路反馈 ---------- */

suspend fun Api.report(channelId: Int) = withContext<Unit>(Dispatchers.IO) {
    call("api/report", body = JSONObject().put("id", channelId).put("ok", true).put("cc", Prefs.cc))
}
