/*
 * Holds one batch of channels together with an Int total and a hasMore flag.
 */
package com.mivilin.m3umovie

data class Page(val items: List<Channel>, val total: Int, val hasMore: Boolean)
