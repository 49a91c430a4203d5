/*
 * Holds a client's account summary: payment count and spend, current plan, assistant and
 * business-profile flags, provisioning status and phone number.
 */
package com.lanmetec.app.data

data class ClientStats(
    val totalPayments: Int = 0,
    val totalSpent: String? = null,
    val currentPlan: CurrentPlan? = null,
    val hasKnowledgeReport: Boolean = false,
    val hasAssistant: Boolean = false,
    val provisioningStatus: String? = null,
    val phoneNumber: String? = null,
    val hasBusinessProfile: Boolean = false,
    val assistantName: String? = null,
)
