/*
 * Shows a batch's feed records as a timeline split into sections under sticky headers, using
 * details of the batch read from the hosting activity's intent. onCreate gets a FeedsViewModel
 * from the activity's ViewModelProvider and passes the batch id and date of birth into it.
 * onViewCreated builds the adapters and then observes the view model's sorted feeds, user role,
 * feeds and goTo values. Taps on items come back through the listener, which either sets values on
 * the view model or asks the user to confirm a delete through a Snackbar.
 */
package com.sydarix.app.fragments.feeds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.data.models.Feeds
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.adapters.FeedingRecyclerViewAdapter
import com.sydarix.app.ui.adapters.FeedingTimelineAdapter
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.viewmodels.FeedsViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

import org.zakariya.stickyheaders.StickyHeaderLayoutManager

class FeedingListFragment : BaseFragment() {

    companion object {
        fun newInstance() = FeedingListFragment()
    }

    /**
     * Scoped to the activity rather than this fragment, so other fragments of the same activity
     * asking for FeedsViewModel get this same instance.
     */
    private lateinit var viewModel: FeedsViewModel
    private lateinit var feedsAdapter: FeedingRecyclerViewAdapter
    private lateinit var timelineAdapter: FeedingTimelineAdapter
    /**
     * Replaced in onCreate by the "date_of_birth" extra, or by DateUtils.today() when that extra
     * is missing; it is then passed to the timeline adapter.
     */
    private var mDateOfBirth = ""
    /**
     * Stays null when the intent has no "close_date" extra, and is handed to the timeline adapter
     * unchanged.
     */
    private var mCloseDate: String? = null
    private lateinit var batchType: String
    private lateinit var mBatchId: String

    /**
     * Edit and add only set values on the shared view model, so whatever observes those values
     * reacts to them; delete asks the user for confirmation first.
     */
    private val listener = object : OnFeedsItemInteraction {

        override fun onEdit(feeds: Feeds) {
            viewModel.setFeedsId(feeds.id)
            viewModel.setDate(feeds.date)
        }

        override fun onDelete(feeds: Feeds) {
            showConfirmDelete(feeds)
        }

        override fun onAdd(date: String) {
            viewModel.setDate(date)
        }

    }

    interface OnFeedsItemInteraction {
        fun onEdit(feeds: Feeds)
        fun onDelete(feeds: Feeds)
        fun onAdd(date: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(
            requireActivity(),
            ViewModelFactory.FeedsViewModelFactory(
                RepositoryUtils.getFeedsRepo(requireContext()),
                RepositoryUtils.getBatchRepo(requireContext())
            )
        ).get(FeedsViewModel::class.java)

        // These are read in onCreate, which runs before onViewCreated, so initRecyclerView already
        // has them. A missing batch_id becomes "0" and a missing batch_type becomes "".
        mDateOfBirth = requireActivity().intent.getStringExtra("date_of_birth") ?: DateUtils.today()
        mCloseDate = requireActivity().intent.getStringExtra("close_date")
        batchType = requireActivity().intent.getStringExtra("batch_type") ?: ""
        mBatchId = requireActivity().intent.getStringExtra("batch_id") ?: "0"

        viewModel.setBatchId(mBatchId)
        viewModel.setDateOfBirth(mDateOfBirth)
        viewModel.setBatchId(mBatchId!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feeding_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the observers below, because they use the lateinit adapters that it
        // creates.
        initRecyclerView()

        // Each Int key maps to the feeds in one section, and the whole map replaces the timeline's
        // data.
        viewModel.sortedFeeds.observe(viewLifecycleOwner, Observer {
            showSectionedFeeds(it)
        })

        viewModel.userRole.observe(viewLifecycleOwner, Observer {
            applyPermissions(it)
        })

        // An empty list is skipped, so the adapter keeps the data it already has.
        viewModel.feeds.observe(viewLifecycleOwner, Observer {
            if (it.isNotEmpty())
                feedsAdapter.updateData(it)
        })

        // Any value sent by goTo, whatever it holds, makes the timeline go to its week.
        viewModel.goTo.observe(viewLifecycleOwner, Observer {
            timelineAdapter.goToWeek()
        })
    }

    private fun initRecyclerView() {
        // The view!! lookups only work while the fragment's view exists, between onCreateView and
        // onDestroyView.
        feedsAdapter = FeedingRecyclerViewAdapter(arrayListOf(), listener, view!!.findViewById(R.id.feeds_list))
        timelineAdapter = FeedingTimelineAdapter(
            mDateOfBirth,
            listener,
            view!!.findViewById(R.id.feeds_list),
            childFragmentManager,
            mCloseDate,
            batchType
        )
        view!!.findViewById<RecyclerView>(R.id.feeds_list).layoutManager = StickyHeaderLayoutManager()
        view!!.findViewById<RecyclerView>(R.id.feeds_list).adapter = timelineAdapter
        timelineAdapter.goToWeek()
    }

    fun goToWeek() {
        timelineAdapter.goToWeek()
    }

    private fun showSectionedFeeds(feeds: Map<Int, List<Feeds>>) {
        timelineAdapter.updateData(feeds)
    }

    fun showForm(batchId: String) {
        viewModel.setBatchId(batchId)
    }

    fun showConfirmDelete(feeds: Feeds) {
        // The record is deleted only if the user taps "Delete" before the LENGTH_LONG Snackbar
        // disappears; if it times out, nothing is removed.
        val snack = Snackbar.make(view!!.findViewById(R.id.feeds_list), "Do you want to remove this record?", Snackbar.LENGTH_LONG)

        snack.setAction("Delete") {
            // Responds to click on the action
            viewModel.delete(feeds)
            snack.dismiss()
        }
        snack.show()
    }

    fun applyPermissions(role: String) {
        timelineAdapter.applyPermissions(role)
    }
}
