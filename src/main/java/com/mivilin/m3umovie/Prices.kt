/*
 * Immutable value pairing three integer prices with a trial length in days.
 */
package com.mivilin.m3umovie

data class Prices(val simple: Int, val traduction: Int, val proplus: Int, val trialDays: Int)
