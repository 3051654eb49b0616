package com.mivilin.m3umovie

import androidx.compose.runtime.MutableState

/** ancien mot de passe -> état. */
internal class PasswordOldChange(private val oldPassword: MutableState<String>) : (String) -> Unit {
    /**
     * Each keystroke is stored as typed, with no trimming or checks here.
     */
    override fun invoke(v: String) { oldPassword.value = v }
}
