/*
 * Registers an account together with this device's id and name, then keeps the returned token and
 * returns the parsed user.
 */
package com.mivilin.m3umovie

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.register(name: String, phone: String, pw: String): User = withContext(Dispatchers.IO) {
    val o = JSONObject(
        call("api/auth/register", body = JSONObject().put("name", name).put("phone", phone).put("password", pw)
            .put("device_id", Prefs.deviceId).put("device_name", Prefs.deviceName))
    )
    // getString throws if token is absent, so nothing gets stored in that case.
    Session.token = o.getString("token")
    // The token is saved to Prefs as well as Session.
    Prefs.token = Session.token
    userFrom(o.getJSONObject("user"))
}
