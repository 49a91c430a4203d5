/*
 * Renders a dashboard card body from one shared, nullable eligibility state: the plan name, the
 * remaining and included minutes, and then either a purchase button or a trial note. While the
 * state holds null, each text falls back to a generic placeholder and the action area is left out.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanmetec.app.data.CreditEligibility
import com.lanmetec.app.navigation.Screen
import com.lanmetec.app.ui.components.GradientButton
import com.lanmetec.app.ui.theme.textMuted
import com.lanmetec.app.ui.theme.textSecondary

/**
 * Reads state.value directly, so any write to this MutableState elsewhere recomposes the card with
 * the new eligibility.
 */
@Composable
internal fun BoxScope.DashboardCreditsContent(
    state: MutableState<CreditEligibility?>,
    onNavigate: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {

        // Plan label
        Text(
            text = state.value?.let { "${it.planName} plan" } ?: "Minutes remaining",
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(8.dp))

        // Large balance
        Row(verticalAlignment = Alignment.Bottom) {
            // Shows minutesRemaining as its decimal string, for example 42 becomes "42". Before
            // eligibility is loaded it shows "--".
            Text(
                text = state.value?.minutesRemaining?.toString() ?: "--",
                color = Color.White,
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The 4dp bottom padding lifts the smaller unit text against the bottom-aligned large
            // number. With includedMinutes of 100 it reads "of 100 minutes".
            Text(
                text = state.value?.let { "of ${it.includedMinutes} minutes" } ?: "minutes",
                modifier = Modifier.padding(bottom = 4.dp),
                color = textMuted,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        // Buy button when purchasing is allowed; otherwise a note about the trial minutes.
        state.value?.let { elig ->
            Spacer(modifier = Modifier.height(16.dp))
            if (elig.allowed) {
                // planExhausted only changes the wording; both labels lead to the same Credits
                // route.
                val label = if (elig.planExhausted) "Buy more minutes" else "Buy minutes"
                GradientButton(label, { onNavigate(Screen.Credits.route) }, Modifier.fillMaxWidth())
            } else {
                // When allowed is false, this note takes the place of any purchase entry point.
                Text(
                    "Your trial minutes are included. Choose a plan to keep the line answered after they run out.",
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
