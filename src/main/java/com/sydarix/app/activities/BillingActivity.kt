/*
 * Hosts the billing screen. On creation it registers the application-wide billing client lifecycle
 * as an observer of this activity. It then builds the billing view model through a factory holding
 * that lifecycle, and only after that inflates the layout.
 */
package com.sydarix.app.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.sydarix.app.App
import com.sydarix.app.R
import com.sydarix.app.viewmodels.BillingViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

class BillingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = application as App

        // The billing client lifecycle is owned by the application
        val billingClientLifecycle = application.billingClientLifecycle
        // The shared lifecycle object now receives this activity's lifecycle events.
        lifecycle.addObserver(billingClientLifecycle)
        // Create ViewModel, and inject BillingClientLifecycle into it
        val factory = ViewModelFactory.BillingViewModelFactory(billingClientLifecycle)
        // The result is discarded; the call only makes the provider create and keep the view model
        // in this activity's store, using the factory, before the layout is set.
        ViewModelProvider(this, factory)[BillingViewModel::class.java]
        setContentView(R.layout.activity_billing)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, BillingActivity::class.java))
        }
    }
}
