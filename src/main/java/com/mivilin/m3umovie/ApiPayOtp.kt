package com.mivilin.m3umovie

import org.json.JSONObject

/** Valide le code OTP d'un paiement ; met à jour l'utilisateur s'il est renvoyé. */
fun payOtp(id: Int, otp: String): Payment {
    val data = Api.call("api/pay/otp", body = JSONObject().put("payment_id", id).put("otp_code", otp))
    val j = JSONObject(data)
    // Session.user is replaced only when the response includes a user; otherwise it stays
    // unchanged.
    j.optJSONObject("user")?.let { Session.user = Api.userFrom(it) }
    return Api.payFrom(j.getJSONObject("payment"))
}
