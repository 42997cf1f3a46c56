/*
 * Shows a batch's weight records as a timeline list with sticky headers. onCreate reads the batch
 * details from the host activity's intent. onViewCreated then builds the adapter from those fields
 * and gives it a callback that passes add, edit and delete actions to the shared WeightViewModel.
 * Observers tie the view model's sorted weights, user role and navigation signal to adapter
 * updates, so onCreate must run first.
 */
package com.sydarix.app.fragments.weight

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.data.models.Weight
import com.sydarix.app.ui.adapters.WeightTimelineAdapter
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.viewmodels.WeightViewModel
import org.zakariya.stickyheaders.StickyHeaderLayoutManager

class WeightFragment : Fragment() {
    private lateinit var viewModel: WeightViewModel

    /**
     * These lateinit fields are set in onCreate; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var batchId: String
    private lateinit var dateOfBirth: String
    private lateinit var batchType: String
    private lateinit var weightSectionedAdapter: WeightTimelineAdapter
    /**
     * Stays null when the intent has no close_date extra.
     */
    private var closeDate: String? = null

    companion object {
        fun newInstance(): WeightFragment {
            return WeightFragment()
        }
    }

    /**
     * The adapter calls this when a row is added, edited or deleted.
     */
    interface OnWeightItemInteraction {
        fun onAdd(date: String)
        fun onEdit(item: Weight)
        fun onDelete(item: Weight)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so the activity and its other fragments share this instance and
        // its state.
        viewModel = ViewModelProvider(requireActivity()).get(WeightViewModel::class.java)

        requireActivity().apply {
            // Missing extras fall back to today's date, batch id "0" and an empty batch type.
            dateOfBirth = intent.getStringExtra("date_of_birth") ?: DateUtils.today()
            batchId = intent.getStringExtra("batch_id") ?: "0"
            closeDate = intent.getStringExtra("close_date")
            batchType = intent.getStringExtra("batch_type") ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.weight_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val weightItemInteraction = object: OnWeightItemInteraction {
            override fun onAdd(date: String) {
                // Adding sets only a date, while editing also sets the record's id.
                viewModel.setDate(date)
            }
            override fun onEdit(item: Weight) {
                viewModel.setWeightId(item.id)
                viewModel.setDate(item.date)
            }
            override fun onDelete(item: Weight) {
                // Delete is deferred: the record is removed only if the Delete action is tapped
                // while the long Snackbar is showing.
                val snackbar = Snackbar.make(
                    requireView().findViewById(R.id.weightRecyclerView),
                    "Do you want to delete Weight ${item.weight}",
                    Snackbar.LENGTH_LONG
                )
                snackbar.setAction("Delete", object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        viewModel.delete(item)
                    }
                })
                snackbar.show()
            }
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.weightRecyclerView)

        weightSectionedAdapter = WeightTimelineAdapter(dateOfBirth, weightItemInteraction, recyclerView, this.childFragmentManager, closeDate, batchType)

        recyclerView.apply {
            layoutManager = StickyHeaderLayoutManager()
            adapter = weightSectionedAdapter
        }
        // Scrolls once before any data arrives, and again on each goTo emission.
        weightSectionedAdapter.goToWeek()

        // Observing with viewLifecycleOwner stops updates when the view is destroyed, so a
        // recreated view never feeds an old adapter.
        viewModel.sortedWeights.observe(viewLifecycleOwner, Observer {
            weightSectionedAdapter.updateData(it)
        })

        viewModel.userRole.observe(viewLifecycleOwner, Observer {
            weightSectionedAdapter.applyPermissions(it)
        })

        viewModel.goTo.observe(viewLifecycleOwner, Observer {
            weightSectionedAdapter.goToWeek()
        })
    }
}
