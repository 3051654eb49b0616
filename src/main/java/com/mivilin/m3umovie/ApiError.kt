/*
 * Exception carrying a numeric status, a message and an optional code that defaults to empty.
 */
package com.mivilin.m3umovie

class ApiError(val status: Int, override val message: String, val code: String = "") : Exception(message)
