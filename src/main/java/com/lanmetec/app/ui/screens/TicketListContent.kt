/*
 * Fills a lazy list with one full-width card per ticket, padded 16 dp at the sides and kept in the
 * given order, followed by a bottom spacer; it serves as the list's content lambda.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmetec.app.data.SupportTicket

/** Ticket cards list. */
internal class TicketListContent(
    private val filteredTickets: List<SupportTicket>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.items(filteredTickets) { ticket ->
            TicketCard(
                ticket   = ticket,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            )
        }
        // This is emitted even when the ticket list is empty, so 16 dp of bottom space always ends
        // the section.
        scope.item { Spacer(Modifier.height(16.dp)) }
    }
}
