/*
 * Reads a column count from the arguments in onCreate, then in onCreateView chooses a
 * single-column list or a grid from it and fills it with the farm features. The host activity is
 * captured in onAttach, used as the adapter's tap listener, and dropped again in onDetach.
 */
package com.sydarix.app.fragments.farm

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.Features
import com.sydarix.app.R
import com.sydarix.app.ui.adapters.FarmFeaturesAdapter

/**
 * The farm tab: the farm-level features (Features.FARM_ITEMS). A tap goes to the host, which opens
 * the feature by its name.
 */
class FarmFragment : Fragment() {

    private var columnCount = 1

    private var listener: OnListFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No arguments gives 1; arguments without the key give getInt's default of 0, which the
        // check below treats like 1.
        columnCount = arguments?.getInt(ARG_COLUMN_COUNT) ?: 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_farm_list, container, false)
        val list = view.findViewById<RecyclerView>(R.id.farm_features_list)
        // A count of 1 or less gives a vertical list; for example, 3 gives a three-column grid.
        list.layoutManager = if (columnCount <= 1) LinearLayoutManager(context)
                else GridLayoutManager(context, columnCount)
        // onAttach runs before onCreateView, so the listener handed to the adapter here is the
        // host captured there.
        list.adapter = FarmFeaturesAdapter(Features.FARM_ITEMS, listener)
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface leaves this null, so the adapter is given
        // null.
        listener = context as? OnListFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Features.FeatureItem?)
    }

    companion object {
        const val ARG_COLUMN_COUNT = "column-count"

        /**
         * The count goes into the arguments bundle rather than a field, so it is still there when
         * the system recreates the fragment.
         */
        fun newInstance(columnCount: Int) = FarmFragment().apply {
            arguments = Bundle().apply { putInt(ARG_COLUMN_COUNT, columnCount) }
        }
    }
}
