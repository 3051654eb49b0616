package com.mivilin.m3umovie

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Session utilisateur en mémoire. */
object Session {
    var user: User? by mutableStateOf(null)
    /** Avertissement compte. */
    var notice: String by mutableStateOf("")
    /** Chaînes masquées par l'utilisateur, par id. */
    var hidden: Set<Int> by mutableStateOf(emptySet())
    /**
     * Plain field: changing it never triggers recomposition.
     */
    var token: String = ""
    /**
     * Assigning a new set triggers recomposition; duplicate ids are absorbed by the union.
     */
    fun hide(ids: Collection<Int>) { hidden = hidden + ids }
    fun logout() {
        token = ""
        user = null
        Prefs.token = ""
    }
}
