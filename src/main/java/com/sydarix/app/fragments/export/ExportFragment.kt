/*
 * Puts a batch export behind a subscription check. The export button starts ExportActivity with
 * the batch id when the user is subscribed, and opens BillingActivity otherwise. Subscription
 * state comes from an activity-scoped BillingViewModel, which a factory builds around the
 * BillingClientLifecycle instance. An observer keeps that state in isSubscribed. The batch id
 * comes from the "batch_id" argument that newInstance sets.
 */
package com.sydarix.app.fragments.export

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.sydarix.app.R
import com.sydarix.app.activities.BillingActivity
import com.sydarix.app.activities.farm.ExportActivity
import com.sydarix.app.utils.billing.BillingClientLifecycle
import com.sydarix.app.viewmodels.BillingViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

class ExportFragment : Fragment() {

    /**
     * This starts as false, so a click made before the first subscription value arrives goes to
     * billing.
     */
    private var isSubscribed: Boolean = false
    /**
     * The value stays "0" when there are no arguments or the key is absent.
     */
    private var batchId: String = "0"
    private lateinit var billingViewModel: BillingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        billingViewModel = ViewModelProvider(
            requireActivity(), ViewModelFactory.BillingViewModelFactory(
                BillingClientLifecycle.getInstance(requireActivity().application)
            )
        ).get(BillingViewModel::class.java)

        // This must read the same "batch_id" key that newInstance writes, or the default "0" is
        // used.
        arguments?.let { bundle ->
            batchId = bundle.getString("batch_id", "0")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.export_fragment, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        billingViewModel.isSubscribed.observe(viewLifecycleOwner) { subscribed ->
            isSubscribed = subscribed == true
        }

        // The handler reads the cached flag at click time, so a subscription that arrives later
        // takes effect without rebinding.
        requireView().findViewById<Button>(R.id.export_batch_button).setOnClickListener {
            if (isSubscribed) {
                // User is subscribed, start the export
                ExportActivity.starts(requireContext(), batchId)
            } else {
                // User is not subscribed, launch BillingActivity
                BillingActivity.start(it.context)
            }
        }
    }

    companion object{
        /**
         * Creating the fragment through this method is what gives onCreate a batch id. A fragment
         * built directly gets "0".
         */
        fun newInstance(batchId: String): ExportFragment{
            val fragment = ExportFragment()
            val args = Bundle()

            args.putString("batch_id", batchId)
            fragment.arguments = args
            return fragment
        }
    }

}
