package com.sydarix.app.utils.billing

import com.sydarix.app.data.models.Subscription

/**
 * Reads a subscription record kept on the server, as Play's real-time developer notifications
 * describe it.
 */
object SubscriptionState {

    /** Notification types after which the user keeps access to the plan. */
    private const val SUBSCRIPTION_RECOVERED = 1
    private const val SUBSCRIPTION_RENEWED = 2
    private const val SUBSCRIPTION_PURCHASED = 4
    private const val SUBSCRIPTION_IN_GRACE_PERIOD = 6
    private const val SUBSCRIPTION_RESTARTED = 7
    private const val SUBSCRIPTION_PRICE_CHANGE_CONFIRMED = 8
    private const val SUBSCRIPTION_DEFERRED = 9
    private const val SUBSCRIPTION_PAUSE_SCHEDULE_CHANGED = 11

    private val ACTIVE_TYPES = setOf(
        SUBSCRIPTION_RECOVERED, SUBSCRIPTION_RENEWED, SUBSCRIPTION_PURCHASED,
        SUBSCRIPTION_IN_GRACE_PERIOD, SUBSCRIPTION_RESTARTED, SUBSCRIPTION_PRICE_CHANGE_CONFIRMED,
        SUBSCRIPTION_DEFERRED, SUBSCRIPTION_PAUSE_SCHEDULE_CHANGED
    )

    /** The purchase state of a paid purchase on the server. */
    private const val PURCHASE_STATE_PURCHASED = 0

    /**
     * True when the last notification leaves the plan active and the purchase was paid.
     */
    fun isSubscribed(subscription: Subscription): Boolean {
        return subscription.notificationType in ACTIVE_TYPES &&
                subscription.purchaseState == PURCHASE_STATE_PURCHASED
    }
}
