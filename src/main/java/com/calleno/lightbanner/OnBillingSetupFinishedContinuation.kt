/*
 * Once billing setup finishes, the stored purchase state is refreshed.
 */
package com.calleno.lightbanner

internal suspend fun SimpleBilling.onBillingSetupFinishedSuspend() {
    refreshPurchases()
}
