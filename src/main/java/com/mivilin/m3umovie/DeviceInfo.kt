/*
 * Immutable record of one device: id, name, agoMin, two flags.
 */
package com.mivilin.m3umovie

data class DeviceInfo(
    val id: Int,
    val name: String,
    val agoMin: Int,
    val current: Boolean,
    val active: Boolean
)
