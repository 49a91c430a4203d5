/*
 * Business name, industry and location, each optional and null by default.
 */
package com.lanmetec.app.data

data class BusinessProfile(
    val businessName: String? = null,
    val industry: String? = null,
    val city: String? = null,
    val state: String? = null
)
