package com.mivilin.m3umovie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Confirms the payment with the OTP, then polls its status every 3 s (at most 20 times)
 *  and reports the outcome. */
suspend fun pollPaymentStatus(
    p: Payment,
    otp: MutableState<String>,
    step: MutableIntState,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // The reply to the OTP may already be final, and then no polling happens.
        var r = Api.payOtp(p.id, otp.value)
        var tries = 0
        // Keep polling until the payment reaches a final state
        while (r.state != "confirmed" && r.state != "failed" && r.state != "expired" && tries < 20) {
            // At most 20 waits of 3 s, so about 60 s before the still-pending message.
            delay(3000)
            r = Api.payStatus(p.id)
            tries++
        }
        // A state still pending after the last try falls to else and is reported as pending, not
        // failed.
        when (r.state) {
            "confirmed" -> step.intValue = 3
            "failed", "expired" -> err.value = r.error.ifEmpty { "Paiement refusé. Vérifiez le code et réessayez." }
            else -> err.value = "Paiement en attente de confirmation. Il sera activé automatiquement dès réception."
        }
    } catch (e: ApiError) {
        err.value = e.message
    } catch (e: Exception) {
        err.value = "Connexion impossible. Réessayez."
    }
    // Runs after success and after either catch, so busy is cleared on each of those outcomes.
    busy.value = false
}
