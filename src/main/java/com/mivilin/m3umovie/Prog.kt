package com.mivilin.m3umovie

/** Émission de l'EPG. */
data class Prog(
    val title: String,
    val start: Long,
    val stop: Long
)
