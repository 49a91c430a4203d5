/*
 * Holds a plan's name, price and start time as text, each defaulting to null when not set.
 */
package com.lanmetec.app.data

data class CurrentPlan(
    val name: String? = null,
    val price: String? = null,
    val startedAt: String? = null,
)
