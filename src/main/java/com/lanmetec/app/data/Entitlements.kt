package com.lanmetec.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The signed-in caller's purchase eligibility, i.e. whether this account
 * may buy credits.
 *
 * Observers collect [state] directly, so a `refresh()` updates them in place.
 * Only a *successful* fetch replaces the cached value; a failed request keeps
 * the last-known one.
 */
object Entitlements {
    /**
     * Null means not yet fetched or cleared, so canBuyCredits then reads as false.
     */
    private val _state = MutableStateFlow<CreditEligibility?>(null)
    val state: StateFlow<CreditEligibility?> = _state.asStateFlow()

    /**
     * True when the current account may buy credits. Defaults to false until
     * [refresh] confirms otherwise.
     */
    val canBuyCredits: Boolean get() = _state.value?.allowed == true

    /** Refreshes and returns the result so callers can branch on success. */
    suspend fun refresh(): Result<CreditEligibility> {
        val result = Repository.getPurchaseEligibility()
        result.onSuccess { _state.value = it }
        // A failure is returned too, letting callers tell that the cached state was left
        // unchanged.
        return result
    }

    /** Forgets the cached eligibility. */
    fun clear() {
        // Observers receive null, and canBuyCredits stays false until the next successful refresh.
        _state.value = null
    }
}
