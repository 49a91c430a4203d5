/*
 * Packs a back-arrow icon button into an object of composable lambda type, so it can fill a
 * composable slot while carrying its click callback.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.lanmetec.app.ui.theme.textSecondary

/** Back icon button. */
private class BackButtonContent(
    private val onBackClick: () -> Unit
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Taps go straight to the stored callback; the button itself holds no state.
        IconButton(onClick = onBackClick) {
            Icon(
                imageVector        = Icons.Default.ArrowBack,
                contentDescription = "Voltar",
                tint               = textSecondary,
            )
        }
    }
}
