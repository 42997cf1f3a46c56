package com.sydarix.app.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingFlowParams
import com.sydarix.app.App
import com.sydarix.app.R
import com.sydarix.app.ui.adapters.PlansAdapter
import com.sydarix.app.viewmodels.BillingViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

class BillingFragment : Fragment() {

    private lateinit var billingViewModel: BillingViewModel
    private lateinit var plansAdapter: PlansAdapter

    /**
     * Inflate the layout for this fragment.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.billing_view, container, false)

    /**
     * Initialize the ViewModel associated with this fragment and initialize the plans adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity, so fragments of the same activity share one
        // instance and it outlives this fragment's view.
        val billingClientLifecycle = (requireActivity().application as App).billingClientLifecycle
        // Set up the View Model
        billingViewModel = ViewModelProvider(
            requireActivity(),
            ViewModelFactory.BillingViewModelFactory(billingClientLifecycle)
        )
            .get(BillingViewModel::class.java)

        // Initialize the adapter for the plans RecyclerView.
        plansAdapter = PlansAdapter({ skuDetails ->
            // Launch the purchase flow for the selected plan
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            // The purchase flow is launched against the host activity, not this fragment.
            billingClientLifecycle.launchBillingFlow(requireActivity(), billingFlowParams)
        }, { skuDetails ->
            // Open the Play Store subscription page for the selected plan
            val url = "https://play.google.com/store/account/subscriptions" +
                    "?sku=${skuDetails.sku}&package=${requireActivity().applicationContext.packageName}"
            // Query parameters sku and package open the store's subscription page for this plan in
            // this app.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            startActivity(intent)
        })
    }

    /**
     * Set up the plans list and its observers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set up click listeners
        requireView().findViewById<ImageButton>(R.id.button_close_billing).setOnClickListener {
            // Closing finishes the whole host activity, not just this fragment.
            requireActivity().finish()
        }

        // Set up the recycler view
        val plansList = requireView().findViewById<RecyclerView>(R.id.plans_list)
        plansList.layoutManager = LinearLayoutManager(requireContext())
        // The adapter is built in onCreate, so it keeps its data across view recreation and is
        // reattached here.
        plansList.adapter = plansAdapter


        // Add an observer on the LiveData for the SKU Details.
        billingViewModel.skuDetails.observe(viewLifecycleOwner, Observer { skuDetailsList ->
            plansAdapter.updatePlans(ArrayList(skuDetailsList.orEmpty().values))
        })

        // Purchases are only logged here; they do not change the list.
        billingViewModel.purchases.observe(viewLifecycleOwner, Observer { purchaseList ->
            purchaseList?.let {
                Log.d("PURCHASES:::", it.toString())
            }
        })

        // A null value leaves the adapter showing its previous subscription state.
        billingViewModel.subscriptions.observe(viewLifecycleOwner, Observer { subscriptions ->
            subscriptions?.let {
                plansAdapter.updateSubscriptions(it)
            }
        })
    }
}
