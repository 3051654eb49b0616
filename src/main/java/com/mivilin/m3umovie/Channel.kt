/*
 * Describes one channel as an immutable data class; programme slots now and next default to null,
 * the four boolean flags to false, footballScore to -1.0.
 */
package com.mivilin.m3umovie

data class Channel(
    val id: Int,
    val name: String,
    val logo: String,
    val group: String,
    val url: String,
    val country: String,
    val cc: String,
    val language: String,
    val category: String,
    val now: Prog? = null,
    val next: Prog? = null,
    val geo: Boolean = false,
    val locked: Boolean = false,
    val unverified: Boolean = false,
    val footballScore: Double = -1.0,
    val worksHere: Boolean = false,
)
