/*
 * Immutable record of one payment: plan, months, Int amount, state, ussd string and error text.
 */
package com.mivilin.m3umovie

data class Payment(val id: Int, val plan: String, val months: Int, val amount: Int,
                   val state: String, val ussd: String, val error: String)
