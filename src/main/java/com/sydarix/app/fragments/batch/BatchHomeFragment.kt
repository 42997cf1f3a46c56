/*
 * Shows the current batch as a two-column grid of feature tiles and keeps the tiles' figures in
 * step with BatchViewModel. The view model comes from the host activity's scope, so fragments of
 * that activity share one instance and its LiveData. Each non-null batch that is emitted builds a
 * fresh BatchFeaturesAdapter and installs it on the list. The count, eggs percentage, water, feeds
 * and weight observers then push their values into whichever adapter is current. The host activity
 * must implement OnFeaturesFragmentInteractionListener; this is checked on attach, and the
 * listener is passed to every adapter built.
 */
package com.sydarix.app.fragments.batch

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sydarix.app.Features
import com.sydarix.app.R
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.BaseFragment
import com.sydarix.app.ui.adapters.BatchFeaturesAdapter
import com.sydarix.app.ui.components.GridDividerDecoration
import com.sydarix.app.viewmodels.BatchViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

/**
 * A fragment representing a list of Items.
 *
 * Activities containing this fragment MUST implement the [BatchHomeFragment.OnFeaturesFragmentInteractionListener]
 * interface.
 */
class BatchHomeFragment : BaseFragment() {
    /**
     * Set in onAttach and cleared in onDetach; handed to each adapter so it can report
     * interactions to the host activity.
     */
    private var mListener: OnFeaturesFragmentInteractionListener? = null
    private lateinit var viewModel: BatchViewModel
    /**
     * Null until the first batch arrives, and replaced by a new instance on every later batch
     * emission.
     */
    private var featuresAdapter: BatchFeaturesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        val dataSource = RepositoryUtils.getStatisticsDataSource(requireContext())
        val viewModelFactory = ViewModelFactory.BatchViewModelFactory(dataSource)
        // The activity, not the fragment, is the scope, so the same instance outlives this
        // fragment's view and is shared within the activity.
        viewModel = ViewModelProvider(activity, viewModelFactory)[BatchViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_features, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
        // are not registered twice when the view is recreated.
        viewModel.batch.observe(viewLifecycleOwner, Observer {
            it?.let { batch ->
                featuresAdapter =
                    BatchFeaturesAdapter(Features.ITEMS, mListener, batch.quantity, batch.type)

                featuresAdapter!!.setBatch(batch)

                requireView().findViewById<RecyclerView>(R.id.features_list).apply {

                    // set a GridLayoutManager with default vertical orientation and 2 columns
                    layoutManager = GridLayoutManager(
                        context, 2
                    )

                    adapter = featuresAdapter

                    // Every batch emission runs this block again on the same RecyclerView, so the
                    // divider is added only the first time instead of stacking.
                    if (itemDecorationCount == 0) addItemDecoration(GridDividerDecoration(context))

                    setHasFixedSize(true)

                    isNestedScrollingEnabled = true
                }
            }
        })

        // While featuresAdapter is null, before the batch observer has built one, these calls are
        // skipped; a null count is sent as 0.
        viewModel.count.observe(viewLifecycleOwner, Observer {
            featuresAdapter?.setRemaining(it ?: 0)
        })

        // As with the count, a null reading here and in the observers below is sent as 0f.
        viewModel.eggsPercentage.observe(viewLifecycleOwner, Observer {
            featuresAdapter?.setEggsCount(it ?: 0f)
        })

        viewModel.waterConsumption.observe(viewLifecycleOwner, Observer {
            featuresAdapter?.setWater(it ?: 0f)
        })

        viewModel.feedsConsumption.observe(viewLifecycleOwner, Observer {
            featuresAdapter?.setFeeds(it ?: 0f)
        })

        viewModel.avgWeight.observe(viewLifecycleOwner, Observer {
            featuresAdapter?.setWeight(it ?: 0f)
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time, before onCreate runs, when the host cannot receive interactions.
        if (context is OnFeaturesFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(
                context.toString()
                        + " must implement OnFeaturesFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the activity reference, so the fragment holds no reference to it after detachment.
        mListener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFeaturesFragmentInteractionListener {
        fun onFeaturesFragmentInteraction(item: Features.FeatureItem)
    }

    companion object {
        fun newInstance(): BatchHomeFragment {
            return BatchHomeFragment()
        }
    }
}
