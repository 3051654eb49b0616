/*
 * Segment value with seq, t and dur fields, src and text strings, gender and spk, and a nullable
 * audio.
 */
package com.mivilin.m3umovie

data class LiveSeg(
    val seq: Int, val t: Long, val dur: Long, val src: String, val text: String,
    val gender: String, val spk: Int, val audio: String?,
)
