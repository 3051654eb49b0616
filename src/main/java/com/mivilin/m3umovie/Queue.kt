package com.mivilin.m3umovie

/**
 * File de lecture globale.
 */
object Queue {
    /**
     * Callers must keep index within items; nothing here checks bounds.
     */
    var items: List<Channel> = emptyList()
    var index: Int = 0
}
