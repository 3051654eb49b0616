package com.mivilin.m3umovie

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Country, language and category dropdown options, in the order the server returns them. */
suspend fun facets(): Facets = withContext(Dispatchers.IO) {
    val b = JSONObject(Api.call("api/facets"))
    // An absent key gives null from optJSONArray, which goes to facetList as it is.
    Facets(Api.facetList(b.optJSONArray("countries")), Api.facetList(b.optJSONArray("languages")),
        Api.facetList(b.optJSONArray("categories")))
}

/**
 * One Facet list per filter kind; each list may be empty.
 */
data class Facets(val countries: List<Facet>, val languages: List<Facet>, val categories: List<Facet>)
