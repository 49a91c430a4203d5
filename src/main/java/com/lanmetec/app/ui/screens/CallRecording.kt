/*
 * Pairs string fields for a call (number, date-time, duration), plus a new flag and optional
 * summary, with its Call object.
 */
package com.lanmetec.app.ui.screens

import com.lanmetec.app.data.Call

data class CallRecording(
    val id: String,
    val phoneNumber: String,
    val dateTime: String,
    val duration: String,
    val isNew: Boolean = false,
    val summary: String? = null,
    val call: Call
)
