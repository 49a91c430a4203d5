package com.lanmetec.app.data

/** Calls list response, including the usage counters. */
data class CallsResponse(
    val calls: List<Call> = emptyList(),
    val exceeded: Boolean = false,
    val usage: CallUsage? = null,
)
