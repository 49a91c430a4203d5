/*
 * Carries provisioning status, phone number and error text as optional strings, each defaulting to
 * null.
 */
package com.lanmetec.app.data

data class Provisioning(
    val status: String? = null,
    val phoneNumber: String? = null,
    val error: String? = null,
)
