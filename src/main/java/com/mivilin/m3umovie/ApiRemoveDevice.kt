/*
 * Asks the server to remove the device with the given id, sending an empty JSON body.
 */
package com.mivilin.m3umovie

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.removeDevice(id: Int) = withContext<Unit>(Dispatchers.IO) { call("api/auth/devices/$id/remove", body = JSONObject()) }
