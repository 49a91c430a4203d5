package com.lanmetec.app.ui.screens

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val TIME_ONLY = DateTimeFormatter.ofPattern("h:mm a")
private val DATE_AND_TIME = DateTimeFormatter.ofPattern("MMM d, h:mm a")

/**
 * Formats an ISO instant in local time: "Today, …" or "Yesterday, …" when recent, otherwise
 * month, day and time. Returns "" for null or unparsable input.
 */
fun friendlyTime(iso: String?): String {
    if (iso == null) return ""
    // Any parse failure returns "" rather than throwing into the UI.
    return runCatching {
        // Convert to the device zone before comparing dates, so "Today" and "Yesterday" follow
        // local midnight, not UTC.
        val z = Instant.parse(iso).atZone(ZoneId.systemDefault())
        val today = LocalDate.now()
        when (z.toLocalDate()) {
            today -> "Today, " + z.format(TIME_ONLY)
            today.minusDays(1) -> "Yesterday, " + z.format(TIME_ONLY)
            else -> z.format(DATE_AND_TIME)
        }
    }.getOrDefault("")
}
