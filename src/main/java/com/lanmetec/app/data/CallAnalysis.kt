package com.lanmetec.app.data

/** AI analysis of a call. */
data class CallAnalysis(
    val summary: String? = null,
    val sentiment: String? = null,
    val outcome: String? = null,
    val leadName: String? = null,
    val leadEmail: String? = null,
    val leadAddress: String? = null,
    val keyTopics: List<String> = emptyList(),
    val actionItems: List<String> = emptyList(),
)
