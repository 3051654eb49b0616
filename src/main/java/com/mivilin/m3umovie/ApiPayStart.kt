/*
 * Starts a payment for a plan and a number of months with the payer's phone and name, and returns
 * the created Payment.
 */
package com.mivilin.m3umovie

import org.json.JSONObject

/** Lance un paiement ; renvoie le paiement créé. */
fun payStart(plan: String, months: Int, phone: String, first: String, last: String): Payment {
    val data = Api.call(
        "api/pay/start",
        body = JSONObject().put("plan", plan).put("months", months)
            .put("phone", phone).put("firstname", first).put("lastname", last)
    )
    // Throws if the reply has no payment object.
    return Api.payFrom(JSONObject(data).getJSONObject("payment"))
}
