/*
 * Starts a payment from the form state, then moves to the code-entry step or records an error
 * message.
 */
package com.mivilin.m3umovie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Démarre le paiement puis passe à l'étape de saisie du code. */
internal suspend fun startPayment(
    plan: MutableState<String>,
    months: MutableIntState,
    phone: MutableState<String>,
    first: MutableState<String>,
    last: MutableState<String>,
    pay: MutableState<Payment>,
    otp: MutableState<String>,
    step: MutableIntState,
    err: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        pay.value = Api.payStart(plan.value, months.intValue, phone.value, first.value, last.value)
        // Step 2 and an emptied code field are set only once payStart has returned a payment.
        otp.value = ""; step.intValue = 2
    } catch (e: ApiError) { err.value = e.message }
    catch (e: Exception) { err.value = "Connexion impossible. Réessayez." }
    // Clears busy after success or after any caught exception.
    busy.value = false
}
