/*
 * Holds a user's subscription purchase record; only purchaseState and isAcknowledged can change
 * after construction, and every field has a default.
 */
package com.sydarix.app.data.models

data class Subscription(val version:String = "1.0",
                        val notificationType:Int = 4,
                        val purchaseToken:String = "",
                        val subscriptionId:String = "",
                        val userId:String = "",
                        var purchaseState:Int = 0,
                        var isAcknowledged:Boolean = false)
