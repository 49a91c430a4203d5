/*
 * Reports whether credit use is allowed, with optional reason, plan minute usage and balance;
 * defaults describe a disallowed "Free" plan.
 */
package com.lanmetec.app.data

data class CreditEligibility(
    val allowed: Boolean = false,
    val reason: String? = null,
    val planName: String = "Free",
    val includedMinutes: Int = 0,
    val minutesUsed: Int = 0,
    val minutesRemaining: Int = 0,
    val creditBalance: Double = 0.0,
    val planExhausted: Boolean = false,
)
