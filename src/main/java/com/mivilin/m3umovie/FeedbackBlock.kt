/*
 * Sends a channel vote to its feedback endpoint, with the topic fixed as football.
 */
package com.mivilin.m3umovie

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal suspend fun CoroutineScope.feedbackBlock(channelId: Int, vote: Int) {
    Api.call(
        "api/channels/$channelId/feedback",
        body = JSONObject().put("topic", "football").put("vote", vote)
    )
}
