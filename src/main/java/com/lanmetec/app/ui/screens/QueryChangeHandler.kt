/*
 * Writes each new text from a text-change callback into the shared query state.
 */
package com.lanmetec.app.ui.screens

import androidx.compose.runtime.MutableState

internal class QueryChangeHandler(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text
    }
}
