package com.mivilin.m3umovie

/** Section de l'accueil. */
data class Section(
    val id: String,
    val title: String,
    val subtitle: String,
    val style: String,
    val category: String?,
    val channels: List<Channel>,
    val matches: List<MatchItem> = emptyList()
)
