/*
 * Groups credit pricing settings: price per credit, credits per minute (default one), and
 * free-trial and minimum-purchase amounts.
 */
package com.lanmetec.app.data

data class CreditConfig(
    val pricePerCredit: Double = 0.0,
    val creditsPerMinute: Int = 1,
    val freeTrialCredits: Int = 0,
    val freeTrialUsd: Double = 0.0,
    val minPurchaseCredits: Int = 0,
    val minPurchaseUsd: Double = 0.0,
)
