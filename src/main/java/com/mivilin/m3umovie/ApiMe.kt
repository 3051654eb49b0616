package com.mivilin.m3umovie

import org.json.JSONObject

/** Profil de l'utilisateur connecté. */
fun me(): User {
    val data = Api.call("api/auth/me")
    // Throws if the response has no user object; Session is not updated here.
    return Api.userFrom(JSONObject(data).getJSONObject("user"))
}
