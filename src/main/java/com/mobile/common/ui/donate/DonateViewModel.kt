/*
 * Turns the billing connection's donation stream into DonateItem lists for the screen and forwards
 * purchase requests to the same connection.
 */
package com.mobile.common.ui.donate

import android.app.Activity
import androidx.lifecycle.ViewModel
import billing.BillingConnection
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import model.DonateItem

class DonateViewModel(
    private val billingConnection: BillingConnection,
    private val io: CoroutineDispatcher
) : ViewModel() {

    /**
     * Built once per view model; flowOn(io) moves both map steps and the upstream billing flow
     * onto the io dispatcher.
     */
    private val donates = billingConnection.connection().donates()
        .map { it.items }
        .map {
            it.map { donate ->
                with(donate) {
                    DonateItem(id, description, price, type, orderId, purchaseTime, purchaseState)
                }
            }
        }
        .flowOn(io)

    fun getDonates() = donates

    fun purchase(activity: Activity, id: String) {
        billingConnection.purchase(activity, id)
    }

}
