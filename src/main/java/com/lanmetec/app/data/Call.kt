/*
 * Models one call record with nullable details, and derives a caller number and a duration in
 * seconds and as a label from ISO timestamps.
 */
package com.lanmetec.app.data

import java.time.Instant

data class Call(
    val id: String,
    val customer: Customer? = null,
    val transcript: String? = null,
    val recordingUrl: String? = null,
    val endedReason: String? = null,
    val status: String? = null,
    val type: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val analysis: CallAnalysis? = null,
    val receptionistName: String? = null,
    val receptionistCopyIndex: Int? = null
) {
    /**
     * Shows "Withheld" when the customer or its number is missing.
     */
    val callerNumber: String get() = customer?.number ?: "Withheld"

    /** Duration in whole seconds parsed from the ISO timestamps. */
    val durationSeconds: Long
        get() {
            // A missing or unparseable timestamp makes the duration 0.
            val start = startedAt?.let(::parseIso) ?: return 0L
            val end = endedAt?.let(::parseIso) ?: return 0L
            // For timestamps 154900 ms apart this gives 154; an end before the start gives 0.
            return ((end - start) / 1000L).coerceAtLeast(0L)
        }

    /** "2m 34s" style label. */
    val durationLabel: String
        get() {
            val total = durationSeconds
            val m = total / 60
            val s = total % 60
            // For example, 154 s gives "2m 34s", 45 s gives "45s" and 0 gives "0s".
            return if (m > 0) "${m}m ${s}s" else "${s}s"
        }

    private fun parseIso(value: String): Long? = try {
        Instant.parse(value).toEpochMilli()
    } catch (_: Throwable) {
        null
    }
}
