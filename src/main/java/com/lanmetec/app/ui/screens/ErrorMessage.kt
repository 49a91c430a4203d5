/*
 * Shows the current error text as a centered, muted, full-width line inside a lazy list item,
 * padded by 32 dp.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanmetec.app.ui.theme.textMuted

@Composable
internal fun LazyItemScope.ErrorMessage(error: MutableState<String?>) {
    // A null error renders an empty Text instead of dropping the item, so the padded space remains
    // with nothing shown.
    Text(
        text = error.value ?: "",
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        color = textMuted,
        textAlign = TextAlign.Center
    )
}
