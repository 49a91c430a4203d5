/*
 * Sends a new support ticket to the repository, then closes the compose form and reloads the list
 * on success.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.runtime.MutableState
import com.lanmetec.app.data.Repository
import com.lanmetec.app.data.SupportTicket

/**
 * The callback gets null on success and an error message on failure.
 */
internal suspend fun submitSupportTicket(
    subject: String,
    description: String,
    category: String,
    priority: String,
    onResult: (String?) -> Unit,
    showCompose: MutableState<Boolean>,
    tickets: MutableState<List<SupportTicket>>,
    error: MutableState<String?>,
) {
    // A failure without a message reports the fixed fallback text instead.
    Repository.createTicket(subject, description, category, priority)
        .onSuccess {
            // Close the compose form and refresh the list before reporting success
            showCompose.value = false
            loadSupportTickets(tickets, error)
            onResult(null)
        }
        .onFailure { onResult(it.message ?: "Could not open the ticket") }
}
