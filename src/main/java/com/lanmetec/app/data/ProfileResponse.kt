/*
 * Pairs an optional business profile with optional provisioning details, both null by default.
 */
package com.lanmetec.app.data

data class ProfileResponse(
    val profile: BusinessProfile? = null,
    val provisioning: Provisioning? = null,
)
