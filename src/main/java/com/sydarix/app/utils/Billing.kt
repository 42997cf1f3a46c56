package com.sydarix.app.utils

import com.sydarix.app.utils.billing.BillingClientLifecycle

/**
 * Whether the user has paid for the premium plan: a Play subscription confirmed in this process.
 */
object Billing {

    fun isPremium(): Boolean {
        return BillingClientLifecycle.isSubscribedNow()
    }
}
