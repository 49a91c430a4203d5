/*
 * Carries one required value, the identifier of a newly created ticket.
 */
package com.lanmetec.app.data

data class CreatedTicket(val ticketId: String)
