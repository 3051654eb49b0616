package com.mivilin.m3umovie

/** Déconnexion locale. */
private object BlockedLogout : () -> Unit { override fun invoke() { Session.logout() } }
