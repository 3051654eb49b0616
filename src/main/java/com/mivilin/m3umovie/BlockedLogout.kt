package com.mivilin.m3umovie

/** Déconnexion locale. */
internal object BlockedLogout : () -> Unit { override fun invoke() { Session.logout() } }
