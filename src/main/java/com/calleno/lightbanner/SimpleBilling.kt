package com.calleno.lightbanner

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryPurchasesAsync

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking

import app.banner.ui.UnlockKeys

/**
 * Class to support billing in-app purchases
 */
class SimpleBilling : PurchasesUpdatedListener, BillingClientStateListener, DefaultLifecycleObserver {
    companion object {
        internal val tag = "LightBanner:" + SimpleBilling::class.java.simpleName

        /**
         * Shared by all instances. Delayed reconnects always run on the main thread.
         */
        private val handler = Handler(Looper.getMainLooper())

        private fun reconnect(simpleBilling: SimpleBilling) {
            simpleBilling.billingClient.startConnection(simpleBilling)
        }
    }

    var listener: PurchaseListener? = null

    // A reference to BillingClient
    internal lateinit var billingClient: BillingClient

    /** A reference to the application holding the app data */
    private lateinit var application: DataHolderApplication

    // Initial reconnect delay time in milliseconds
    private var retryDelayMs: Long = 1000L

    override fun onResume(owner: LifecycleOwner) {
        // runBlocking in this class holds the calling thread until every query and acknowledge
        // completes.
        Log.d(tag, "ON_RESUME")
        // Refresh purchases when already connected
        if (billingClient.isReady) runBlocking { refreshPurchases() }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Log.d(tag, "ON_DESTROY")
        // Close the billing client connection
        if (billingClient.isReady) {
            Log.d(tag, "BillingClient can only be used once -- closing connection")
            billingClient.endConnection()
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        Log.d(tag, "ON_CREATE")
        if (!billingClient.isReady) {
            Log.d(tag, "BillingClient: Start connection...")
            billingClient.startConnection(this)
        }
    }

    /** Function to process purchases */
    internal suspend fun processPurchase(purchase: Purchase) {
        // Only "extensions_unlocked" is acted on; every other SKU is ignored.
        for (sku in purchase.skus) {
            when (sku) {
                "extensions_unlocked" -> {
                    // We found our in-app purchase
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // Unlocking requires a passing signature check and, for a new purchase, a
                        // successful acknowledge. A pending purchase leaves unlockCode unchanged.
                        Log.i(tag, "Pro version purchased, order ID:  ${purchase.orderId}")

                        // Verify the purchase.
                        if (!PurchaseSecurity.verifyPurchase(purchase.originalJson, purchase.signature)) {
                            // This returns from the whole function, so no other SKU of this
                            // purchase is examined.
                            Log.e(tag, "Invalid signature. Check to make sure your public key is correct.")
                            return
                        }

                        if (!purchase.isAcknowledged) {
                            // Acknowledge the purchase if it hasn't already been acknowledged.
                            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken).build()
                            // This suspends until the service answers. On failure nothing is
                            // unlocked and isAcknowledged stays false, so the next refresh
                            // attempts the acknowledge again.
                            val result = billingClient.acknowledgePurchase(acknowledgePurchaseParams)
                            if (result.responseCode == BillingResponseCode.OK) {
                                application.unlockCode = 9698 // Unlock the Pro version
                                Log.i(tag, "Unlocked Pro version, acknowledged right now!")
                            } else {
                                // Alert the user
                                Log.e(tag, "Error acknowledging purchase: " + purchase.skus)
                                return
                            }
                        } else {
                            // An already acknowledged purchase unlocks without another call to the
                            // service.
                            application.unlockCode = 9698 // Unlock the Pro version
                            Log.i(tag, "Unlocked Pro version, purchased previously.")
                        }
                    }
                }
            }
        }
    }

    /** Gather the list of unlock SKU details for purchase */
    internal suspend fun querySkuDetails(): List<SkuDetails> {
        Log.d(tag, "Query sku details.")
        if (!billingClient.isReady) {
            Log.d(tag, "billingClient not ready.")
            // An empty result makes launchPurchaseFlow do nothing, with no feedback to the user.
            return emptyList()
        }

        // Build sku detail request
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.INAPP).setSkusList(UnlockKeys.getUnlockKeys()).build()

        // Ask in-app service for the product to be unlocked
        return suspendCoroutine { continuation ->
            billingClient.querySkuDetailsAsync(skuDetailsParams) { _, skuDetailsList ->
                continuation.resume(skuDetailsList ?: emptyList())
            }
        }
    }

    /** Refresh to grab all recently purchases */
    internal suspend fun refreshPurchases() {
        Log.d(tag, "Refreshing purchases.")
        // Query recent purchases and iterate to process
        val purchasesResult = billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP)
        val billingResult = purchasesResult.billingResult
        val purchases = purchasesResult.purchasesList

        // Check purchases result before proceeding
        if (billingResult.responseCode != BillingResponseCode.OK) {
            Log.e(tag, "Problem getting purchases: ${billingResult.debugMessage}")
        } else {
            // Purchases are handled in order, and each acknowledge finishes before the next
            // purchase starts.
            for (purchase in purchases) processPurchase(purchase) // Process purchases one-by-one
        }
        Log.d(tag, "Refreshing purchases finished.")
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                purchases?.apply {
                    // Processing finishes before the listener is told, so unlockCode is already
                    // set when OK reaches it.
                    runBlocking { for (purchase in this@apply) processPurchase(purchase) }
                } ?: Log.d(tag, "Null Purchase List Returned from OK response!")
            }
            BillingResponseCode.USER_CANCELED -> {
                // Handle an error caused by a user cancelling the purchase flow
                Log.i(tag, "onPurchasesUpdated: User canceled the purchase")
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Handle an error caused by a user trying to purchase an item they already own
                Log.i(tag, "onPurchasesUpdated: The user already owns this item")
            }
            BillingResponseCode.DEVELOPER_ERROR -> {
                Log.e(tag, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys.")
            }
            else -> {
                // Handle any other error codes.
                Log.d(tag, "BillingResult [${billingResult.responseCode}]: ${billingResult.debugMessage}")
            }
        }
        // The listener receives every response code, including cancel and already owned, not just
        // OK.
        listener?.onPurchaseResult(billingResult.responseCode)
    }

    override fun onBillingServiceDisconnected() {
        // Schedule a reconnect with exponential backoff strategy, up to 15 minutes
        val simpleBilling = this@SimpleBilling
        // Delays double from 1000 ms: 1000, 2000, 4000 and so on up to 512000. The next doubling
        // gives 1024000, which is capped at 900000, so every later retry waits 15 minutes.
        handler.postDelayed({ reconnect(simpleBilling) }, retryDelayMs)
        retryDelayMs = Math.min(retryDelayMs * 2, 900000L)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Log.d(tag, "onBillingSetupFinished: $responseCode $debugMessage")
        // A failed setup is handled like a disconnect and retried with the same backoff.
        if (responseCode == BillingResponseCode.OK) {
            // The billing client is ready.

            // Gather list of purchases
            retryDelayMs = 1000L
            // The backoff was reset just above, so a later disconnect starts again at one second.
            runBlocking { refreshPurchases() }
        } else {
            // Try to restart the connection later
            onBillingServiceDisconnected()
        }
    }

    /** Launch the purchase flow for the Pro version */
    fun launchPurchaseFlow(activity: Activity) {
        runBlocking {
            // Only the first returned product is offered. With none, no purchase flow starts.
            val skuDetails = querySkuDetails().firstOrNull()
            if (skuDetails != null) {
                val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                billingClient.launchBillingFlow(activity, flowParams)
            }
        }
    }

    /** Initialize in-app purchase connectivity */
    fun connect(app: Application) {
        // This must run before any lifecycle callback or billing call, because billingClient and
        // application are lateinit and throw until assigned. The app must be a
        // DataHolderApplication or the cast throws.
        application = app as DataHolderApplication

        // Create a new BillingClient with pending purchases enabled
        billingClient = BillingClient.newBuilder(application)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // Start setting up for in app purchases
        billingClient.startConnection(this)
    }
}
