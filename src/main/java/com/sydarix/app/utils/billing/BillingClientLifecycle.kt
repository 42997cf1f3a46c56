/*
 * Builds the billing client on ON_CREATE and connects. On a good setup it queries the two
 * subscription products and the owned subscriptions; on a failed setup it publishes an empty
 * product map and no purchases. Every purchase answer, including updates from a billing flow, goes
 * through processPurchases, which posts both the purchase list and isSubscribed. Values are
 * posted, so observers see them later on the main thread. isSubscribedNow stays false until the
 * first answer arrives.
 */
package com.sydarix.app.utils.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.sydarix.app.data.models.Subscription

/**
 * One per process: keeps the Play Billing connection open while an observing screen lives, and
 * publishes the user's subscriptions and the plans on sale.
 * Where the device has no Play Store the connection fails and the user stays unsubscribed with no plans.
 */
class BillingClientLifecycle private constructor(private val app: Application) : LifecycleObserver,
        PurchasesUpdatedListener, BillingClientStateListener {

    val purchases = MutableLiveData<List<Purchase>>()

    /**
     * Null until the first answer, empty after a failed setup or query, otherwise keyed by sku.
     */
    val skusWithSkuDetails = MutableLiveData<Map<String, SkuDetails>?>()

    /** Subscriptions recorded on the server; none is fetched on this client. */
    val remotePurchases = MutableLiveData<List<Subscription>>(emptyList())

    /**
     * Null until the first answer, then true when any purchase is PURCHASED. Pending purchases do
     * not count.
     */
    val isSubscribed = MutableLiveData<Boolean?>()

    private var billingClient: BillingClient? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        // Reuses an existing client, so a second ON_CREATE does not build another one.
        val client = billingClient ?: BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build().also { billingClient = it }
        if (!client.isReady) client.startConnection(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // The client is kept after ending, so the next ON_CREATE calls startConnection on it
        // again.
        billingClient?.let { if (it.isReady) it.endConnection() }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            querySkuDetails()
            queryPurchases()
        } else {
            skusWithSkuDetails.postValue(emptyMap())
            processPurchases(null)
        }
    }

    /**
     * A lost connection is not retried here. Only a later ON_CREATE starts a new connection.
     */
    override fun onBillingServiceDisconnected() {}

    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        processPurchases(list)
    }

    private fun querySkuDetails() {
        val params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(SKUS)
                .build()
        // A null product list posts an empty map rather than leaving the value null.
        billingClient?.querySkuDetailsAsync(params) { _, list ->
            skusWithSkuDetails.postValue(list?.associateBy { it.sku } ?: emptyMap())
        }
    }

    private fun queryPurchases() {
        billingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, list -> processPurchases(list) }
    }

    private fun processPurchases(list: List<Purchase>?) {
        val all = list ?: emptyList()
        purchases.postValue(all)
        isSubscribed.postValue(all.any { it.purchaseState == Purchase.PurchaseState.PURCHASED })
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        // Before ON_CREATE has built a client, this returns SERVICE_DISCONNECTED without calling
        // Play.
        val client = billingClient ?: return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
        return client.launchBillingFlow(activity, params).responseCode
    }

    companion object {
        private val SKUS = listOf("monthly_subscription", "yearly_subscription")

        @Volatile
        private var INSTANCE: BillingClientLifecycle? = null

        /**
         * INSTANCE is volatile and read again inside the lock, so two threads cannot build two
         * instances. The Application passed first is the one that is kept.
         */
        fun getInstance(app: Application): BillingClientLifecycle =
                INSTANCE ?: synchronized(this) {
                    INSTANCE ?: BillingClientLifecycle(app).also { INSTANCE = it }
                }

        /** Whether a Play subscription is confirmed in this process; false before any answer. */
        fun isSubscribedNow(): Boolean = INSTANCE?.isSubscribed?.value == true
    }
}
