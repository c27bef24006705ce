package com.calleno.lightbanner

import e1.p_2

/**
 * Purchases are handled one at a time in list order, each call finishing before the next starts.
 * An empty list does nothing.
 */
internal suspend fun SimpleBilling.handlePurchasesSuspend(purchases: MutableList<p_2>) {
    for (purchase in purchases) {
        handlePurchaseSuspend(purchase)
    }
}
