/*
 * Reports how many seconds a channel was watched, together with the hour of day.
 */
package com.mivilin.m3umovie

import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/* ---------- 观看事件上报：播放了多久 + 观看时段 ---------- */

suspend fun Api.watchEvent(channelId: Int, seconds: Int) = withContext<Unit>(Dispatchers.IO) {
    // The hour comes from the device's local clock at send time, in the range 0 to 23.
    call(
        "api/events/watch",
        body = JSONObject()
            .put("channel_id", channelId)
            .put("seconds", seconds)
            .put("hour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)),
    )
}
