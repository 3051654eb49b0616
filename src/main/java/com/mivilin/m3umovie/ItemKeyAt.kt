/*
 * Maps an index to key(items[index]); an index outside items throws.
 */
package com.mivilin.m3umovie

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(it: Int): Any? {
        return key(items[it])
    }
}
