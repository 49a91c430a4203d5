/*
 * Pairs a customer's number and name as optional text, both defaulting to null.
 */
package com.lanmetec.app.data

data class Customer(
    val number: String? = null,
    val name: String? = null,
)
