/*
 * Shared pieces for the call screens: three small Material icons, one tinted textSecondary and two
 * tinted indigo500, and a formatter that builds a one-line caller label from a name, a number and
 * the line that answered.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lanmetec.app.ui.theme.indigo500
import com.lanmetec.app.ui.theme.textSecondary

@Composable
fun NotificationIcon() {
    Icon(Icons.Default.Notifications, contentDescription = "Notifications", tint = textSecondary)
}

@Composable
fun PhoneIcon(modifier: Modifier = Modifier) {
    Icon(Icons.Default.Phone, contentDescription = null, modifier = modifier, tint = indigo500)
}

@Composable
fun ClockIcon(modifier: Modifier = Modifier) {
    Icon(Icons.Default.Schedule, contentDescription = null, modifier = modifier, tint = indigo500)
}

/** The caller's name, else their number, with the receptionist copy (1-based) that answered. */
fun formatCallerName(fromName: String?, from: String, receptionistCopyNumber: Int?): String {
    val caller = fromName?.takeIf { it.isNotBlank() } ?: from
    return if (receptionistCopyNumber == null) caller else "$caller · line $receptionistCopyNumber"
}
