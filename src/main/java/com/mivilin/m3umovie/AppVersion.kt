/*
 * Version details parsed from the server; sha256 defaults to empty.
 */
package com.mivilin.m3umovie

data class AppVersion(val code: Int, val name: String, val notes: String, val apkUrl: String, val size: Long, val sha256: String = "")
