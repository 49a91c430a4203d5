/*
 * Adds one FilterChip per filter string to a lazy list and keeps the chosen filter in a shared
 * MutableState. Clicking a chip writes its string into selectedFilter. Each chip compares itself
 * against that value during composition, so all chips recompose when the selection changes.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.lanmetec.app.ui.theme.darkSlate700
import com.lanmetec.app.ui.theme.indigo500
import com.lanmetec.app.ui.theme.textSecondary

private class FilterChipItems(
    private val filters: List<String>,
    private val selectedFilter: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.items(filters.size) { index ->
            val filter = filters[index]
            FilterChip(
                selected = selectedFilter.value == filter,
                onClick = { selectedFilter.value = filter },
                label = {
                    Text(
                        filter,
                        style = MaterialTheme.typography.labelMedium
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = darkSlate700,
                    labelColor = textSecondary,
                    selectedContainerColor = indigo500,
                    selectedLabelColor = Color.White
                )
            )
        }
    }
}
