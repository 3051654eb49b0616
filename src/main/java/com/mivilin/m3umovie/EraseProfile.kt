package com.mivilin.m3umovie

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Erase the synced profile on the server. */
suspend fun eraseProfile() = withContext(Dispatchers.IO) { Api.call("api/me/profile", delete = true); Unit }
