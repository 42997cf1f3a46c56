/*
 * Shows water entries in a RecyclerView with sticky section headers, fed by a WaterViewModel
 * shared through the hosting activity. Launch values are read from the activity's intent in
 * onCreate, so they are ready when onViewCreated builds the adapters. Add, edit and delete taps
 * from the adapters all go through one callback object. Add and edit only record a date or id in
 * the view model, while delete first asks for confirmation in a Snackbar. Observers tied to the
 * view lifecycle push lists, the user's role and scroll requests back into the timeline adapter.
 */
package com.sydarix.app.fragments.water

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.data.models.Water
import com.sydarix.app.ui.adapters.WaterRecyclerViewAdapter
import com.sydarix.app.ui.adapters.WaterTimelineAdapter
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.viewmodels.WaterViewModel

import org.zakariya.stickyheaders.StickyHeaderLayoutManager

class WaterFragment : Fragment() {
    private var closeDate: String? = null
    private lateinit var batchId: String
    private lateinit var dateOfBirth: String

    lateinit var viewModel: WaterViewModel
    private lateinit var waterSectionedAdapter: WaterTimelineAdapter
    private lateinit var waterAdapter: WaterRecyclerViewAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing date of birth falls back to today's date and a missing batch id to "0"; the
        // close date stays null when absent.
        dateOfBirth = requireActivity().intent.getStringExtra("date_of_birth") ?: DateUtils.today()
        batchId = requireActivity().intent.getStringExtra("batch_id") ?: "0"
        closeDate = requireActivity().intent.getStringExtra("close_date")
        // Scoped to the activity, so this fragment gets the same WaterViewModel instance as any
        // other fragment asking that activity's provider.
        viewModel = ViewModelProvider(requireActivity()).get(WaterViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.water_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both adapters share one callback object, which is a property initialised with the
        // fragment, so it already exists here.
        waterSectionedAdapter = WaterTimelineAdapter(dateOfBirth, onWaterItemInteraction, requireView().findViewById(R.id.waterList), childFragmentManager, closeDate)
        waterAdapter = WaterRecyclerViewAdapter(ArrayList(), onWaterItemInteraction, requireView().findViewById(R.id.waterList))

        val layoutManager = StickyHeaderLayoutManager()
        requireView().findViewById<RecyclerView>(R.id.waterList).apply {
            this.layoutManager = layoutManager
            adapter = waterSectionedAdapter
        }
        // goToWeek runs once on setup and again each time gotTo emits.
        waterSectionedAdapter.goToWeek()

        // Bound to viewLifecycleOwner, so these observers stop when the view is destroyed and
        // never update adapters from an older view.
        viewModel.sortedWaters.observe(viewLifecycleOwner) { data -> run { waterSectionedAdapter.updateData(data) } }
        viewModel.waters.observe(viewLifecycleOwner) { data -> run { waterAdapter.updateData(data) } }
        viewModel.userRole.observe(viewLifecycleOwner) { waterSectionedAdapter.applyPermissions(it) }
        viewModel.gotTo.observe(viewLifecycleOwner) { waterSectionedAdapter.goToWeek() }
    }


    interface OnWaterItemInteraction {
        fun onAdd(date: String)
        fun onEdit(item: Water)
        fun onDelete(item: Water)
    }

    /**
     * onAdd and onEdit change no stored data themselves; they only hand a date or an id to the
     * shared view model.
     */
    private val onWaterItemInteraction = object : OnWaterItemInteraction {

        override fun onAdd(date: String) {
            viewModel.setDate(date)
        }

        override fun onEdit(item: Water) {
            viewModel.setWaterId(item.id)
        }

        override fun onDelete(item: Water) {
            val snackBar = Snackbar.make(requireView().findViewById(R.id.waterList), "Do you want to delete Water ${item.quantity}", Snackbar.LENGTH_LONG)
            // The item is deleted only if the action is tapped before the long timeout; dismissing
            // the bar leaves it in place.
            snackBar.setAction("Delete") {
                viewModel.delete(item)
            }
            snackBar.show()
        }
    }

    companion object {
        fun newInstance() = WaterFragment()
    }


}
