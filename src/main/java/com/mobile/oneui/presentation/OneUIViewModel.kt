/*
 * Top-level view model that exposes stored settings for memory, review count and premium;
 * loadProducts recomputes premium from the billing connection's donate products.
 */
package com.mobile.oneui.presentation

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import base.BaseViewModel
import billing.BillingConnection
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import preference.PreferenceItem

class OneUIViewModel(
    private val io: CoroutineDispatcher,
    private val dataStore: DataStore<Preferences>,
    private val billingConnection: BillingConnection,
) : BaseViewModel(io) {
    /** The smallest free-memory percentage seen so far. */
    val ramAvailable = PreferenceItem(dataStore, "ram_available", 100)
    private val reviewCount = PreferenceItem(dataStore, "review_count", 1)
    /**
     * Reads as true until loadProducts first writes it.
     */
    private val premium = PreferenceItem(dataStore, "premium", true)

    /**
     * Returns the setting object itself, so callers both read and write it with get and set.
     */
    fun getReviewCount() = reviewCount

    /** Premium is on exactly when some donate product is purchased. */
    fun loadProducts() {
        scope.launch(io) {
            // first() takes only the donate list's first emission, so later purchase changes are
            // not picked up by this call.
            val items = billingConnection.connection().donates().first().items
            // Example: states [2, 1] set premium to true; [2] or an empty list set it to false.
            premium.set(items.any { it.purchaseState == 1 })
        }
    }
}
