/*
 * Fetches the latest app version details and builds an AppVersion from them.
 */
package com.mivilin.m3umovie

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/* ---------- App 版本 ---------- */

suspend fun Api.version(): AppVersion = withContext(Dispatchers.IO) {
    val o = JSONObject(call("api/app/version"))
    // version_code is required and throws if absent; apk_url falls back to /apk, and the other
    // fields fall back to empty or zero.
    AppVersion(
        code = o.getInt("version_code"), name = o.optString("version_name"),
        notes = o.optString("notes"), apkUrl = o.optString("apk_url", "/apk"), size = o.optLong("size"),
        sha256 = o.optString("sha256"),
    )
}
