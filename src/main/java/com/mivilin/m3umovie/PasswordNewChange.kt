package com.mivilin.m3umovie

import androidx.compose.runtime.MutableState

/** nouveau mot de passe -> état. */
internal class PasswordNewChange(private val newPassword: MutableState<String>) : (String) -> Unit {
    /**
     * Each keystroke is stored as typed, with no trimming or checks here.
     */
    override fun invoke(v: String) { newPassword.value = v }
}
