/*
 * Opens the plans screen, BillingActivity, with no Play Store behind the billing client. It checks
 * that an unsubscribed user is offered no plans and that the upgrade banner stays visible. The
 * BillingViewModel is taken from a ViewModelProvider on the activity, so it is the same instance
 * the activity gets from that owner.
 */
package com.sydarix.app.licence

import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.activities.BillingActivity
import com.sydarix.app.startedBy
import com.sydarix.app.ui.components.BillingView
import com.sydarix.app.viewmodels.BillingViewModel
import com.sydarix.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpgradeScreenTest {

    @Test
    fun plansScreenOffersNoPlanToAnUnsubscribedUser() {
        val activity = Robolectric.buildActivity(BillingActivity::class.java,
                startedBy { BillingActivity.start(it) }).setup().get()
        val viewModel = ViewModelProvider(activity)[BillingViewModel::class.java]

        // With no Play Store the client answers: no plans, not subscribed.
        waitFor("the billing client") { viewModel.isSubscribed.value != null && viewModel.skuDetails.value != null }
        assertEquals(false, viewModel.isSubscribed.value)
        // The adapter is read only after skuDetails is set, so a count of zero means an empty
        // answer, not one still pending.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.plans_list).adapter!!.itemCount)

        val banner = BillingView(activity, Robolectric.buildAttributeSet().build())
        assertEquals(View.VISIBLE, banner.visibility)
    }
}
