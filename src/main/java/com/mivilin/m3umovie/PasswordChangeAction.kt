/*
 * Changes the password in a launched coroutine and reports the outcome in the message state.
 */
package com.mivilin.m3umovie

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** -> Changement de mot de passe : appel API + message de résultat + fermeture si succès. */
internal class PasswordChangeAction(
    private val scope: CoroutineScope,
    private val onClose: () -> Unit,
    private val oldPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The try's value becomes the message: empty after success, which first waits 600 ms
            // and then calls onClose; an ApiError's own text; otherwise a fixed network error.
            message.value =
                try {
                    Api.changePassword(oldPassword.value, newPassword.value)
                    delay(600); onClose(); ""
                } catch (e: ApiError) { e.message } catch (e: Exception) { "Erreur réseau" }
        }
    }
}
