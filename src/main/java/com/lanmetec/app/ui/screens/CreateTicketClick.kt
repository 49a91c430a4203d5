package com.lanmetec.app.ui.screens

import androidx.compose.runtime.MutableState

/** Shows the compose form, then notifies the caller. */
internal class CreateTicketClick(
    private val onCreateTicket: () -> Unit,
    private val showCompose: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Shows the form first, so onCreateTicket runs with it visible.
        showCompose.value = true
        onCreateTicket()
    }
}
