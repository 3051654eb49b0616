package com.mivilin.m3umovie

import org.json.JSONObject

/** Grille tarifaire ; valeurs par défaut pour les clés absentes. */
fun pricing(): Prices {
    val d = JSONObject(Api.call("api/pricing"))
    val p = d.getJSONObject("prices")
    // trial_days is read from the top level, not from prices; missing keys use the defaults.
    return Prices(
        simple = p.optInt("simple", 500),
        traduction = p.optInt("traduction", 1000),
        proplus = p.optInt("proplus", 1500),
        trialDays = d.optInt("trial_days", 7)
    )
}
