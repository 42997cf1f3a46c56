/*
 * Exposes the billing client's purchases, SKU details keyed by string, remote subscriptions and
 * subscription state to the UI as read-only LiveData. Each getter hands back the lifecycle
 * object's own LiveData, so observers see whatever that object posts.
 */
package com.sydarix.app.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.sydarix.app.data.models.Subscription
import com.sydarix.app.utils.billing.BillingClientLifecycle

class BillingViewModel(private val billingClientLifecycle: BillingClientLifecycle) : ViewModel() {

    val purchases: LiveData<List<Purchase>>
        get() = billingClientLifecycle.purchases

    val skuDetails: LiveData<Map<String, SkuDetails>?>
        get() = billingClientLifecycle.skusWithSkuDetails

    val subscriptions: LiveData<List<Subscription>>
        get() = billingClientLifecycle.remotePurchases

    /**
     * Typed as a nullable Boolean, so observers may receive null as well as true or false.
     */
    val isSubscribed: LiveData<Boolean?>
        get() = billingClientLifecycle.isSubscribed
}
