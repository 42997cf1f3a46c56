/*
 * A layout that inflates the billing view into itself and hides completely when Billing reports a
 * premium user.
 */
package com.sydarix.app.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.sydarix.app.R
import com.sydarix.app.utils.Billing

class BillingView
@JvmOverloads
constructor(context: Context, attributeSet: AttributeSet) :
    LinearLayout(context, attributeSet) {
    init {
        inflate(context, R.layout.billing_view, this)
        initBilling()
    }

    private fun initBilling() {
        // Checked only once, at construction.
        if (Billing.isPremium()) {
            visibility = View.GONE
        }
    }
}
