package com.mivilin.m3umovie

import org.json.JSONObject

/** Vérifie un paiement ; met à jour l'utilisateur s'il est renvoyé. */
fun payStatus(id: Int): Payment {
    val data = Api.call("api/pay/status/$id")
    val j = JSONObject(data)
    // Session.user is updated before payment is read, even if payment is missing.
    j.optJSONObject("user")?.let { Session.user = Api.userFrom(it) }
    return Api.payFrom(j.getJSONObject("payment"))
}
