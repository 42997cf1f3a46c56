/*
 * Builds the dialog's list with an empty adapter, then asks the farm repository for the farms of
 * the user id held in preferences. The callback either fills the adapter and hides the message
 * view, or writes the failure text into that view. The host activity is captured on attach and
 * handed to the adapter, which passes taps and gear presses on to it; it is cleared on detach.
 */
package com.sydarix.app.fragments.farm

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.data.FarmDataSource
import com.sydarix.app.data.models.Farm
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.ui.adapters.FarmListRecyclerViewAdapter

/**
 * A dialog listing the user's farms. A tap on a farm switches to it, its gear opens its details;
 * both go to the host.
 */
class FarmListFragment : DialogFragment() {

    private var listener: OnListFragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_farmlist, container, false)
        val message = view.findViewById<TextView>(R.id.farm_list_message)
        // The adapter starts with no farms so the list can show before the repository answers;
        // onLoad later swaps the farms in.
        val adapter = FarmListRecyclerViewAdapter(ArrayList(), listener)
        view.findViewById<RecyclerView>(R.id.farm_list).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }

        // The callback keeps references to this view and adapter, and updates them whenever the
        // repository answers.
        RepositoryUtils.getFarmRepo(requireContext()).getFarms(PreferenceUtils.getUserId(),
                object : FarmDataSource.FarmListCallback {
                    override fun onLoad(farms: List<Farm>) {
                        // Hides the message view once there are farms to show.
                        message.visibility = View.GONE
                        adapter.updateData(farms)
                    }

                    override fun onFail(message: String) {
                        // Here the parameter named message hides the outer TextView of the same
                        // name, so the view is looked up again to set its text.
                        view.findViewById<TextView>(R.id.farm_list_message).text = message
                    }
                })
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // as? leaves listener null when the host lacks the interface; the adapter, built later in
        // onCreateView, then gets null.
        listener = context as? OnListFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnListFragmentInteractionListener {
        fun onFarmListFragmentInteraction(item: Farm)
        fun onSettings(item: Farm)
    }

    companion object {
        fun newInstance() = FarmListFragment()
    }
}
