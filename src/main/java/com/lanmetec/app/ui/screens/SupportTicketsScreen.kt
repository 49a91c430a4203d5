/*
 * Loads the tenant's support tickets once when the screen enters composition, lets the user narrow
 * them by status chip, and opens a dialog to file a new ticket. The ticket list, error, selected
 * chip and dialog flag are MutableState holders created here and handed to helpers such as
 * loadSupportTickets and submitSupportTicket, which write into them. The list area shows a spinner
 * until the first load ends, then an error, an empty message or the filtered tickets. The dialog's
 * text fields survive dismissal and are cleared only after a successful send.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanmetec.app.data.Repository
import com.lanmetec.app.data.SupportTicket
import com.lanmetec.app.ui.components.appBarColors
import com.lanmetec.app.ui.theme.darkSlate800
import com.lanmetec.app.ui.theme.darkSlate900
import com.lanmetec.app.ui.theme.indigo500
import com.lanmetec.app.ui.theme.red500
import com.lanmetec.app.ui.theme.textMuted
import com.lanmetec.app.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * "All" lets every ticket through the filter; the other labels are compared with each ticket's
 * status, ignoring case and treating underscores as spaces.
 */
private val ticketStatuses = listOf("All", "Open", "In progress", "Resolved", "Closed")

/**
 * Reads the signed-in tenant's tickets into [tickets]. Success clears [error]; on failure the
 * list keeps its last value and [error] gets the message.
 */
internal suspend fun loadSupportTickets(
    tickets: MutableState<List<SupportTicket>>,
    error: MutableState<String?>,
) {
    // The error is cleared only on success, so a repeated failure keeps the newest message.
    Repository.getMyTickets()
        .onSuccess {
            tickets.value = it
            error.value = null
        }
        .onFailure { error.value = it.message ?: "Could not load your tickets" }
}

/**
 * The tenant's support tickets, narrowed by a status chip, with a form to open a new one.
 */
@Composable
fun SupportTicketsScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept as holder objects rather than delegated vars because the helper functions take the
    // MutableState itself and assign its value.
    val tickets = remember { mutableStateOf<List<SupportTicket>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val selectedStatus = remember { mutableStateOf("All") }
    val showCompose = remember { mutableStateOf(false) }
    // Starts true so the spinner shows before the first load ends. It is never set back to true,
    // so a reload after a submit shows no spinner.
    var loading by remember { mutableStateOf(true) }

    // New ticket form
    var subject by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // The defaults match entries in the form's category and priority chip rows, so one chip starts
    // selected.
    val category = remember { mutableStateOf("general") }
    val priority = remember { mutableStateOf("medium") }
    var sending by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }

    // Loading ends whether or not the read succeeded, because a failure sets error instead of
    // throwing.
    LaunchedEffect(Unit) {
        loadSupportTickets(tickets, error)
        loading = false
    }

    // "in_progress" matches the "In progress" chip.
    val filtered = tickets.value.filter { ticket ->
        selectedStatus.value == "All" ||
            ticket.status?.replace('_', ' ').equals(selectedStatus.value, ignoreCase = true)
    }

    // filtered is recomputed on every recomposition from the current tickets and chip, so a chip
    // change or a reload updates the list with no extra state. A ticket with a null status appears
    // only under "All".
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Support tickets") },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = appBarColors(),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("New ticket") },
                icon = { Icon(Icons.Default.Add, contentDescription = "New ticket") },
                onClick = CreateTicketClick(onCreateTicket = { formError = null }, showCompose = showCompose),
                containerColor = indigo500,
                contentColor = Color.White,
            )
        },
        containerColor = darkSlate900,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            // Room below the last card so the floating button does not cover it.
            contentPadding = PaddingValues(bottom = 72.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // The status chips take selectedStatus as their selection holder.
                LazyRow(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    content = FilterRowContent(ticketStatuses, selectedStatus),
                )
            }
            // The three cases are checked in this order and only one is drawn: loading, then
            // error, then the empty message.
            if (loading) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(48.dp),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = indigo500) }
                }
            } else if (error.value != null) {
                // After a failed reload the previous list stays below this message, because
                // loadSupportTickets keeps the old value on failure.
                item { ErrorMessage(error) }
            } else if (filtered.isEmpty()) {
                // Shown both when there are no tickets at all and when the chosen chip matches
                // none of them.
                item {
                    Text(
                        "No tickets yet",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        color = textMuted,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // The ticket items are added whichever status branch ran above; during the first load
            // filtered is still empty. invoke(this) runs the returned builder against this
            // LazyColumn's scope.
            TicketListContent(filtered).invoke(this)
        }
    }

    // The dialog is drawn only while showCompose is true. Its field values live outside it, so
    // closing and reopening the dialog keeps what was typed.
    if (showCompose.value) {
        AlertDialog(
            onDismissRequest = { showCompose.value = false },
            title = { Text("New ticket") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = subject,
                        onValueChange = { subject = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Subject") },
                        singleLine = true,
                    )
                    // minLines 3 gives the description a taller box than the single-line subject.
                    OutlinedTextField(
                        value = description,
                        onValueChange = { description = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Description") },
                        minLines = 3,
                    )
                    Text("Category", color = textSecondary, style = MaterialTheme.typography.labelMedium)
                    // Reuses the chip-row builder with category as the selected value.
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        content = FilterRowContent(listOf("general", "billing", "technical"), category),
                    )
                    Text("Priority", color = textSecondary, style = MaterialTheme.typography.labelMedium)
                    // Same chip row for priority, backed by its own holder.
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        content = FilterRowContent(listOf("low", "medium", "high"), priority),
                    )
                    // A failed send shows its message here inside the dialog, separate from the
                    // list's error.
                    formError?.let {
                        Text(it, color = red500, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        sending = true
                        formError = null
                        scope.launch {
                            // On success this closes the form and reloads the list; a failure
                            // (e.g. "Please add a subject") stays on the form.
                            submitSupportTicket(
                                subject = subject.trim(),
                                description = description.trim(),
                                category = category.value,
                                priority = priority.value,
                                onResult = { result ->
                                    formError = result
                                    if (result == null) {
                                        // Cleared only on success, so a failed send keeps the
                                        // typed text. Category and priority keep their last choice
                                        // for the next ticket.
                                        subject = ""
                                        description = ""
                                    }
                                },
                                showCompose = showCompose,
                                tickets = tickets,
                                error = error,
                            )
                            // Reset once submitSupportTicket returns, whatever the outcome, so
                            // Send is enabled again.
                            sending = false
                        }
                    },
                    enabled = !sending,
                ) { Text("Send") }
            },
            dismissButton = {
                TextButton(onClick = { showCompose.value = false }) { Text("Cancel") }
            },
            containerColor = darkSlate800,
            titleContentColor = Color.White,
            textContentColor = textSecondary,
        )
    }
}
