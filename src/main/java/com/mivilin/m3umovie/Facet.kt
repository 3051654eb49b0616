/*
 * Pairs a name with a count; code defaults to empty.
 */
package com.mivilin.m3umovie

data class Facet(val name: String, val count: Int, val code: String = "")
