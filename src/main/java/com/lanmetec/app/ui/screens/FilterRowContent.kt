/*
 * Adds one filter chip per string to a lazy list and serves as that list's content lambda.
 * Selection lives only in the shared mutable state passed in, so whoever reads that state sees
 * each change and recomposes.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.lanmetec.app.ui.theme.darkSlate700
import com.lanmetec.app.ui.theme.indigo500
import com.lanmetec.app.ui.theme.textSecondary

/** Horizontal filter chips. */
internal class FilterRowContent(
    private val filters: List<String>,
    private val selectedFilter: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // A chip is selected when its string equals the state's value. With filters All and Open
        // and the value Open, only Open is highlighted, and tapping All sets the value to All.
        scope.items(filters) { f ->
            FilterChip(
                selected = selectedFilter.value == f,
                onClick  = remember(selectedFilter, f) { { selectedFilter.value = f } },
                label    = {
                    Text(
                        text  = f,
                        style = MaterialTheme.typography.labelMedium
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor         = darkSlate700,
                    labelColor             = textSecondary,
                    selectedContainerColor = indigo500,
                    selectedLabelColor     = Color.White
                )
            )
        }
    }
}
