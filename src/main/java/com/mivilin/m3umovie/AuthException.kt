/*
 * Exception with the fixed message auth and no other data.
 */
package com.mivilin.m3umovie

class AuthException : Exception("auth")
