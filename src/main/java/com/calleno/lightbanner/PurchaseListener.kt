/*
 * A single callback for purchase updates that receives only the response code.
 */
package com.calleno.lightbanner

/**
 * Receives the BillingResponseCode of every purchase update from SimpleBilling.
 */
interface PurchaseListener {
    fun onPurchaseResult(responseCode: Int)
}
