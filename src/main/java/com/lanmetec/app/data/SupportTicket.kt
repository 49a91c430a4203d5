package com.lanmetec.app.data

/** A support ticket raised by the tenant. */
data class SupportTicket(
    val id: String,
    val subject: String,
    val description: String? = null,
    val category: String? = null,
    val priority: String? = null,
    val status: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
) {
    /** Short human-friendly reference, e.g. "#12AB34". */
    val reference: String get() = "#${id.takeLast(6).uppercase()}"
}
