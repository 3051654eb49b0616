/*
 * Immutable value holding an sid, a source language string and a voice flag.
 */
package com.mivilin.m3umovie

data class LiveInfo(val sid: Int, val srcLang: String, val voice: Boolean)
