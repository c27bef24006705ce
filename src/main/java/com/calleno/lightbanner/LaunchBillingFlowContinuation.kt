package com.calleno.lightbanner

import android.app.Activity
import android.util.Log

/**
 * Only the first product returned is checked, so a different first product stops the flow even if
 * "extensions_unlocked" comes later.
 */
internal suspend fun SimpleBilling.launchBillingFlowSuspend(activity: Activity) {
    val skuDetails = querySkuDetailsSuspend().firstOrNull()
    if (skuDetails != null && skuDetails.b() == "extensions_unlocked") {
        val billingFlowParams = e1.l_2.b()
        billingFlowParams.b(skuDetails)
        val billingResult = billingClient.d(activity, billingFlowParams.a())
        // Both outcomes are only logged; nothing here retries or reports back to the caller.
        if (billingResult.b() == 0) {
            Log.d(tag, "Purchase success for: extensions_unlocked")
        } else {
            Log.e(tag, "Billing failed: + ${billingResult.a()}")
        }
    } else {
        Log.e(tag, "SkuDetails not found for: extensions_unlocked")
    }
}
