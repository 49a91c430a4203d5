/*
 * Renders one support ticket inside a GlassCard. The header row holds the subject and, only when
 * the ticket has a status, a tinted pill. Below it come the reference, an optional category ·
 * priority line and the creation time formatted by friendlyTime. The status is turned into a label
 * once, and that same label picks the pill colour, so the text and the tint always agree.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanmetec.app.data.SupportTicket
import com.lanmetec.app.ui.components.GlassCard
import com.lanmetec.app.ui.theme.emerald500
import com.lanmetec.app.ui.theme.indigo500
import com.lanmetec.app.ui.theme.textMuted
import com.lanmetec.app.ui.theme.textSecondary
import com.lanmetec.app.ui.theme.yellow500

/**
 * One support ticket: subject, reference and status pill, then category · priority and when it
 * was opened. A ticket without a status shows no pill.
 */
@Composable
fun TicketCard(ticket: SupportTicket, modifier: Modifier = Modifier) {
    GlassCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the subject take the width the pill leaves free, and it ellipsizes
            // after two lines instead of pushing the pill out of the row.
            Text(
                ticket.subject,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            ticket.status?.let { status ->
                // "in_progress" shows as "In progress".
                val label = status.replace('_', ' ').replaceFirstChar { it.uppercase() }
                // Matching is done on the lowercased label, so "OPEN", "open" and "In_Progress"
                // all get their colour. Any other status falls back to textMuted.
                val tint = when (label.lowercase()) {
                    "open" -> indigo500
                    "in progress" -> yellow500
                    "resolved" -> emerald500
                    else -> textMuted
                }
                // The spacer is inside the let, so a ticket without a status leaves no gap after
                // the subject.
                Spacer(Modifier.width(8.dp))
                // The pill uses the tint twice: at 20% alpha for the fill and at full strength for
                // the text. The clip comes before background, so the fill follows the rounded
                // shape.
                Text(
                    label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(tint.copy(alpha = 0.2f))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = tint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Text(ticket.reference, color = textMuted, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(8.dp))
        // A null category or priority is dropped before joining, and only the first letter of each
        // part is capitalised. For example, "technical" and "high" give "Technical · High", and
        // "billing" with no priority gives "Billing". If both are null the string is empty, and
        // the check below skips the Text.
        val details = listOfNotNull(ticket.category, ticket.priority)
            .joinToString(" · ") { it.replaceFirstChar { c -> c.uppercase() } }
        if (details.isNotEmpty()) {
            Text(details, color = textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Text(
            friendlyTime(ticket.createdAt),
            modifier = Modifier.fillMaxWidth(),
            color = textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
