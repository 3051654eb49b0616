package com.mivilin.m3umovie

import org.json.JSONArray

/** Sources (miroirs) d'une chaîne pour le pays courant. */
fun mirrors(channelId: Int): List<Channel> =
    Api.channels(JSONArray(Api.call("api/channels/$channelId/mirrors",
        query = mapOf("cc" to Prefs.cc))))
