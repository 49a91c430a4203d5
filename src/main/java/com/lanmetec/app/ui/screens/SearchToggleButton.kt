/*
 * Shows an icon button that opens or closes search, switching between a search icon and a close
 * icon.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.SearchToggleButton(searchOpen: MutableState<Boolean>, query: MutableState<String>) {
    IconButton(onClick = {
        searchOpen.value = !searchOpen.value
        if (!searchOpen.value) query.value = ""
    }) {
        Icon(
            if (searchOpen.value) Icons.Default.Close else Icons.Default.Search,
            contentDescription = if (searchOpen.value) "Close search" else "Search",
        )
    }
}
