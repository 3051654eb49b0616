/*
 * Immutable user record; code defaults to empty when not supplied.
 */
package com.mivilin.m3umovie

data class User(val id: Int, val name: String, val phone: String, val access: Access, val code: String = "")
