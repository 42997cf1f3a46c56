/*
 * Shows a list of Vaccination items in a RecyclerView. The list is a single column or a grid,
 * depending on a column count passed in the arguments bundle. The host context becomes the click
 * listener in onAttach, which runs before onCreate, so the adapter built in onCreate receives it.
 * onViewCreated then attaches that adapter to the schedule_list view.
 */
package com.sydarix.app.fragments.vaccination

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.data.models.Vaccination

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [ScheduleItemFragment.OnListFragmentInteractionListener] interface.
 */
class ScheduleItemFragment : Fragment() {

    /**
     * Stays 1 when no arguments are set, and any value of 1 or less selects a linear layout.
     */
    private var columnCount = 1

    private var listener: OnListFragmentInteractionListener? = null

    private lateinit var scheduleIteAdapter: ScheduleIteAdapter

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        arguments?.let {

            // getInt yields 0 when the key is absent, which still gives a linear list.
            columnCount = it.getInt(ARG_COLUMN_COUNT)

        }

        // Created once per fragment instance with an empty list, so it outlives view re-creation
        // and is reattached in each onViewCreated.
        scheduleIteAdapter = ScheduleIteAdapter(ArrayList(), listener)

    }

    override fun onCreateView(

        inflater: LayoutInflater, container: ViewGroup?,

        savedInstanceState: Bundle?

    ): View? {

        val view = inflater.inflate(R.layout.fragment_scheduleitem_list, container, false)

        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val list = requireView().findViewById<RecyclerView>(R.id.schedule_list)

        with(list) {

            layoutManager = when {

                // Example: newInstance(3) gives a three-column grid, while 0 or 1 gives a vertical
                // list.
                columnCount <= 1 -> LinearLayoutManager(context)

                else -> GridLayoutManager(context, columnCount)

            }

            adapter = scheduleIteAdapter

        }

    }

    override fun onAttach(context: Context) {

        super.onAttach(context)

        if (context is OnListFragmentInteractionListener) {

            listener = context

        } else {

            // Fails fast when the host does not implement the listener interface.
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")

        }

    }

    override fun onDetach() {

        super.onDetach()

        // Cleared so the fragment holds no reference to a host it has left.
        listener = null

    }



    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */

    interface OnListFragmentInteractionListener {

        fun onListFragmentInteraction(vaccination: Vaccination?)

    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic

        fun newInstance(columnCount: Int) =

            ScheduleItemFragment().apply {

                // Kept in the arguments bundle so the framework restores the column count when it
                // re-creates the fragment.
                arguments = Bundle().apply {

                    putInt(ARG_COLUMN_COUNT, columnCount)

                }

            }

    }

}
