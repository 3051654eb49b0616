/*
 * Function object that returns the id of any Section passed in.
 */
package com.mivilin.m3umovie

object SectionIdSelector : ((Section) -> Any?) {
    override fun invoke(it: Section): Any {
        return it.id
    }
}
