/*
 * Starts the purchase flow for the single product extensions_unlocked. Only the first entry from
 * querySkuDetails is used, and the flow launches only when its sku matches; an empty result or
 * another sku just logs an error.
 */
package com.calleno.lightbanner

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.calleno.lightbanner.SimpleBilling.Companion.tag

internal suspend fun SimpleBilling.launchBillingFlowSuspend(activity: Activity) {
    val skuDetails = querySkuDetails().firstOrNull()
    if (skuDetails != null && skuDetails.sku == "extensions_unlocked") {
        val billingFlowParams = BillingFlowParams.newBuilder()
        billingFlowParams.setSkuDetails(skuDetails)
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams.build())
        // OK means the flow was launched; purchase outcomes arrive later through the
        // purchases-updated callback.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(tag, "Purchase success for: extensions_unlocked")
        } else {
            Log.e(tag, "Billing failed: + ${billingResult.debugMessage}")
        }
    } else {
        Log.e(tag, "SkuDetails not found for: extensions_unlocked")
    }
}
