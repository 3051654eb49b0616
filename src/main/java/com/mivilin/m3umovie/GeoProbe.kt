package com.mivilin.m3umovie

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

object GeoProbe {
    private val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(9, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    private val done = HashSet<Int>()

    // Requests the first bytes of a stream: (id, false, "geo") when access is refused,
    // (id, true, "ok") when non-HTML data arrives, null otherwise or on error.
    fun probeOne(ch: Channel): Triple<Int, Boolean, String>? {
        return try {
            val req = Request.Builder()
                .url(ch.url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) M3UMovie/7.0")
                .header("Range", "bytes=0-4095")
                .build()
            http.newCall(req).execute().use { resp ->
                val code = resp.code
                when {
                    code == 401 || code == 403 || code == 451 -> Triple(ch.id, false, "geo")
                    code in 200..299 -> {
                        // A single read of up to 2048 bytes; any positive count means data
                        // arrived.
                        val n = resp.body?.byteStream()?.read(ByteArray(2048)) ?: 0
                        // An HTML body counts as inconclusive even with a 2xx code.
                        if (n > 0 && !resp.header("Content-Type").orEmpty().contains("html", true)) Triple(ch.id, true, "ok") else null
                    }
                    else -> null
                }
            }
        } catch (_: Exception) { null }
    }

    // Probes up to max not yet checked geo/unverified channels, three at a time,
    // reports the results and hides the channels the server returns.
    suspend fun check(channels: List<Channel>, max: Int = 6): List<Int> {
        // Without a token nothing is probed or marked.
        if (Session.token.isEmpty()) return emptyList()
        val todo = channels
            .filter { (it.geo || it.unverified) && !it.url.isEmpty() }
            .filter { !done.contains(it.id) && !Session.hidden.contains(it.id) }
            .take(max)
        if (todo.isEmpty()) return emptyList()
        // Marked before probing, so failed or inconclusive channels are never probed again in this
        // process.
        todo.forEach { done.add(it.id) }
        val results = withContext(Dispatchers.IO) {
            // At most three requests run at once, and each batch ends before the next starts; max
            // 6 means two rounds.
            todo.chunked(3).flatMap { batch ->
                batch.map { async { probeOne(it) } }.awaitAll()
            }
        }.filterNotNull()
        if (results.isEmpty()) return emptyList()
        // A failed report hides nothing, and the probed ids stay marked as done.
        val hide = runCatching { Api.geoReport(results) }.getOrDefault(emptyList())
        if (hide.isNotEmpty()) Session.hide(hide)
        return hide
    }
}
