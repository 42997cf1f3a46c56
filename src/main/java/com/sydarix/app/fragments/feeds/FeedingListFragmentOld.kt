/*
 * Lists older Feeding records in a plain vertical list, using the same activity-scoped
 * FeedsViewModel as the timeline fragment. Unlike FeedingListFragment, it reads no intent extras,
 * so a batch id reaches the view model only through showForm. onViewCreated builds the adapter
 * first and then observes the user role and oldFeeds, both of which are passed to that adapter.
 */
package com.sydarix.app.fragments.feeds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.sydarix.app.R
import com.sydarix.app.data.models.Feeding
import com.sydarix.app.data.models.Feeds
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.adapters.FeedingOldRecyclerViewAdapter
import com.sydarix.app.viewmodels.FeedsViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

class FeedingListFragmentOld : BaseFragment() {

    companion object {
        fun newInstance() = FeedingListFragmentOld()
    }

    private lateinit var viewModel: FeedsViewModel
    private lateinit var feedsAdapter: FeedingOldRecyclerViewAdapter

    /**
     * Edit and add only set the feed id and date on the shared view model for other observers to
     * act on; onDelete does nothing.
     */
    private val listener = object : OnFeedsItemInteraction {

        override fun onEdit(feeds: Feeding) {
            viewModel.setFeedsId(feeds.id)
            viewModel.setDate(feeds.date)
        }

        override fun onDelete(feeds: Feeding) {
        }

        override fun onAdd(date: String) {
            viewModel.setDate(date)
        }
    }

    interface OnFeedsItemInteraction {
        fun onAdd(date: String)
        fun onDelete(feeds: Feeding)
        fun onEdit(feeds: Feeding)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The ViewModelProvider is given requireActivity(), so this returns the instance already
        // created for the activity if one exists.
        viewModel = ViewModelProvider(
            requireActivity(),
            ViewModelFactory.FeedsViewModelFactory(
                RepositoryUtils.getFeedsRepo(requireContext()),
                RepositoryUtils.getBatchRepo(requireContext())
            )
        ).get(FeedsViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feeding_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRecyclerView()

        viewModel.userRole.observe(viewLifecycleOwner, Observer {
            applyPermissions(it)
        })

        // Non-empty lists replace the adapter's data, while an empty list leaves the current rows
        // showing.
        viewModel.oldFeeds.observe(viewLifecycleOwner, Observer {
            if (it.isNotEmpty())
                feedsAdapter.updateData(it)
        })
    }

    private fun initRecyclerView() {
        feedsAdapter = FeedingOldRecyclerViewAdapter(arrayListOf(), listener, view!!.findViewById(R.id.feeds_list))
        // A LinearLayoutManager gives a single scrolling column with no section headers.
        view!!.findViewById<RecyclerView>(R.id.feeds_list).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.feeds_list).adapter = feedsAdapter
    }

    fun showForm(batchId: String) {
        viewModel.setBatchId(batchId)
    }

    /**
     * This takes a Feeds record, not a Feeding, and deletes it only if the user taps "Delete"
     * while the Snackbar is still showing.
     */
    fun showConfirmDelete(feeds: Feeds) {
        val snack = Snackbar.make(view!!.findViewById(R.id.feeds_list), "Do you want to remove this record?", Snackbar.LENGTH_LONG)

        snack.setAction("Delete") {
            // Responds to click on the action
            viewModel.delete(feeds)
            snack.dismiss()
        }
        snack.show()
    }

    /**
     * Relies on initRecyclerView having set feedsAdapter, which onViewCreated does before it
     * starts observing userRole.
     */
    fun applyPermissions(role: String) {
        feedsAdapter.applyPermissions(role)
    }
}
