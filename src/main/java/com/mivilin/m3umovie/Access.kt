/*
 * Immutable data value bundling mode, plan, four feature flags, until and daysLeft.
 */
package com.mivilin.m3umovie

data class Access(
    val mode: String,
    val plan: String,
    val watch: Boolean,
    val translation: Boolean,
    val assistant: Boolean,
    val presenter: Boolean,
    val until: Long,
    val daysLeft: Int
)
