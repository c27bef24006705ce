/*
 * On resume, purchases are refreshed exactly as after billing setup.
 */
package com.calleno.lightbanner

internal suspend fun SimpleBilling.resumeSuspend() {
    refreshPurchases()
}
