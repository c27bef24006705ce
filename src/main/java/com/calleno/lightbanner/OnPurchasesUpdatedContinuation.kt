/*
 * Hands each updated purchase to processPurchase in list order; an empty list does nothing.
 */
package com.calleno.lightbanner

import com.android.billingclient.api.Purchase

internal suspend fun SimpleBilling.handlePurchasesSuspend(purchases: MutableList<Purchase>) {
    for (purchase in purchases) {
        processPurchase(purchase)
    }
}
