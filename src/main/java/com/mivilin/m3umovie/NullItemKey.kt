/*
 * Key function that returns null for any item it receives.
 */
package com.mivilin.m3umovie

object NullItemKey : ((Any?) -> Nothing?) {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
