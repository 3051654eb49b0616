package com.mivilin.m3umovie

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/* ---------- 客服号 ---------- */

suspend fun Api.support(): String = withContext(Dispatchers.IO) { JSONObject(call("api/auth/me")).optString("support") }
