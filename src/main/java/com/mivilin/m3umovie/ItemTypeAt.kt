/*
 * Maps an index to contentType(items[index]); an index outside items throws.
 */
package com.mivilin.m3umovie

class ItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
