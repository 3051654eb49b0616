/*
 * Immutable content item holding text, an image, and an optional linked channel.
 */
package com.mivilin.m3umovie

data class Segment(
    val id: String,
    val tag: String,
    val title: String,
    val text: String,
    val channel: Channel?,
    val image: String
)
