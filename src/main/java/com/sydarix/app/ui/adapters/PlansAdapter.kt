package com.sydarix.app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import com.sydarix.app.R
import com.sydarix.app.data.models.Subscription
import com.sydarix.app.utils.billing.SubscriptionState

/**
 * AdapterClass for fragment_plan
 */
class PlansAdapter internal constructor(
    private val onPlanSelected: (SkuDetails) -> Unit,
    private val onCancelPlan: (SkuDetails) -> Unit
) :
    RecyclerView.Adapter<PlansAdapter.PlansViewHolder>() {

    //The list of plans
    private var plans: List<SkuDetails> = emptyList()
    //The list of plan subscriptions. This is used to check if a particular sku is subscribed by the user.
    private var subscriptions: List<Subscription> = emptyList()

    /**
     * Every row inflates the same fragment_plan layout, whatever its position or view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlansViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_plan, parent, false)
        return PlansViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlansViewHolder, position: Int) {
        holder.bind(plans[position], onPlanSelected, onCancelPlan)
    }

    override fun getItemCount(): Int {
        return plans.size
    }

    inner class PlansViewHolder constructor(mView: View) : RecyclerView.ViewHolder(mView) {
        //UI elements
        private val planTitle: TextView = mView.findViewById(R.id.plan_name)
        private val planDescription: TextView = mView.findViewById(R.id.plan_description)
        private val subscribeButton: Button = mView.findViewById(R.id.button_subscribe)
        private val planPrice: TextView = mView.findViewById(R.id.plan_price)

        /**
         * Binds the viewholder to a plan object
         */
        fun bind(
            plan: SkuDetails,
            onPlanSelected: (SkuDetails) -> Unit = {},
            onCancelPlan: (SkuDetails) -> Unit = {}
        ) {
            //Bind title
            planTitle.text = plan.title
            //Bind description
            planDescription.text = plan.description
            //Bind subscription button text
            subscribeButton.text = if (hasSubscription(plan))
                "Cancel" else "Upgrade"
            //Bind price text
            planPrice.text = plan.price + "/Month"
            //Set a click listener on the subscription button.
            subscribeButton.setOnClickListener {
                // Subscription state is read when the button is tapped, so the tap matches the
                // current subscriptions list.
                if (hasSubscription(plan)) {
                    onCancelPlan(plan)
                } else {
                    onPlanSelected(plan)
                }
            }
        }
    }

    /**
     * Updates the list of plans that will be displayed
     */
    fun updatePlans(newPlans: List<SkuDetails>) {
        plans = newPlans
        // Replaces the whole list and rebinds every row, with no diffing.
        notifyDataSetChanged()
    }

    /**
     * Updates the list of subscriptions
     */
    fun updateSubscriptions(newPurchases: List<Subscription>) {
        subscriptions = newPurchases
        // The button labels depend on subscriptions, so every row must rebind even though plans
        // are unchanged.
        notifyDataSetChanged()
    }

    /**
     * Returns true if the list of subscriptions holds an active subscription for the given SkuDetails
     */
    fun hasSubscription(skuDetails: SkuDetails): Boolean {
        for (subscription in subscriptions) {
            // A plan counts as subscribed only when the ids match and SubscriptionState accepts
            // the record. A matching but inactive record still shows "Upgrade". An empty list
            // always gives false.
            if (subscription.subscriptionId == skuDetails.sku && SubscriptionState.isSubscribed(subscription)) {
                return true
            }
        }
        return false
    }
}
