/*
 * Holds one credit bundle's count, price text, label, optional badge and popular flag.
 */
package com.lanmetec.app.ui.screens

data class CreditPackage(
    val credits: Int,
    val price: String,
    val creditsLabel: String,
    val badge: String? = null,
    val isPopular: Boolean = false
)
