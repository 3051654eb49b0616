/*
 * Lists the account's devices and pairs them with the server's device limit.
 */
package com.mivilin.m3umovie

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Active devices for the account (limit + list). */
suspend fun devices(): Pair<Int, List<DeviceInfo>> = withContext(Dispatchers.IO) {
    val b = JSONObject(Api.call("api/auth/devices")); val arr = b.getJSONArray("devices")
    // The limit defaults to 1 when absent, while a missing devices array has already thrown on the
    // line above.
    b.optInt("limit", 1) to (0 until arr.length()).map { i -> arr.getJSONObject(i).let {
        DeviceInfo(it.getInt("id"), it.optString("name"), it.optInt("ago_min"), it.optBoolean("current"), it.optBoolean("active")) } }
}
