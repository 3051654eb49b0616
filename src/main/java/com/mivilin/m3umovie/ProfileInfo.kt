package com.mivilin.m3umovie

/** Statistiques de visionnage du profil. */
data class ProfileInfo(
    val minutes: Int,                    // temps de visionnage
    val categories: List<Pair<String, Int>>,
    val languages: List<Pair<String, Int>>,
    val channels: List<String>,
    val favoriteTime: String             // horaire préféré
)
