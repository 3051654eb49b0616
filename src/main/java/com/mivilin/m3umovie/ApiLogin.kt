/*
 * Logs in with phone, password and device identity, then saves the returned token.
 */
package com.mivilin.m3umovie

import org.json.JSONObject

/** Connexion ; mémorise le jeton de session. */
fun login(phone: String, pw: String): User {
    val data = Api.call(
        "api/auth/login",
        body = JSONObject().put("phone", phone).put("password", pw)
            .put("device_id", Prefs.deviceId).put("device_name", Prefs.deviceName)
    )
    val j = JSONObject(data)
    // The token is saved before the user is parsed, so a reply without a user object still leaves
    // it set.
    Session.token = j.getString("token"); Prefs.token = Session.token
    return Api.userFrom(j.getJSONObject("user"))
}
