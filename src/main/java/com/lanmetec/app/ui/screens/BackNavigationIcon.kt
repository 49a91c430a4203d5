/*
 * Renders a back-arrow icon button labelled "Back" for accessibility that calls the supplied
 * callback when tapped.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackNavigationIcon(onBackClick: () -> Unit) {
    // The Icon itself has no click handling; taps reach onBackClick through the button.
    IconButton(
        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") },
        onClick = onBackClick
    )
}
