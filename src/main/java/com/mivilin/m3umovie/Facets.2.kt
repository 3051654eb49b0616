package com.mivilin.m3umovie

/**
 * One Facet list per filter kind; each list may be empty.
 */
data class Facets(val countries: List<Facet>, val languages: List<Facet>, val categories: List<Facet>)
