/*
 * Pairs a required order identifier with its total price, which defaults to zero.
 */
package com.lanmetec.app.data

data class CreditOrder(val orderId: String, val totalPrice: Double = 0.0)
