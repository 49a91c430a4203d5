/*
 * Holds a credit balance plus lifetime purchased and used totals, each defaulting to zero.
 */
package com.lanmetec.app.data

import com.google.gson.annotations.SerializedName

data class CreditBalance(
    val balance: Double = 0.0,
    @SerializedName("totalPurchased") val totalPurchased: Double = 0.0,
    @SerializedName("totalUsed") val totalUsed: Double = 0.0,
)
