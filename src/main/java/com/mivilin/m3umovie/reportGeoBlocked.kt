/*
 * Reports one channel as geo-blocked and ignores any failure.
 */
package com.mivilin.m3umovie

/**
 * The trailing let {} drops the Result, so the function returns Unit.
 */
suspend fun reportGeoBlocked(cur: Channel) =
    runCatching { Api.geoReport(listOf(Triple(cur.id, false, "geo"))) }.let {}
