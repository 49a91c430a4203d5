/*
 * Holds the PayPal mode as text and an optional credit configuration, both defaulting to null.
 */
package com.lanmetec.app.data

data class PublicConfig(
    val paypalMode: String? = null,
    val creditConfig: CreditConfig? = null,
)
