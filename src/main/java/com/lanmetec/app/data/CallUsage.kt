/*
 * Plan usage counters that the calls list response carries as its usage field.
 */
package com.lanmetec.app.data

/**
 * Every field defaults to zero or null, so it can be built with no arguments.
 */
data class CallUsage(
    val callsUsed: Int = 0,
    val callLimit: Int = 0,
    val planName: String? = null,
    val remaining: Int = 0,
)
