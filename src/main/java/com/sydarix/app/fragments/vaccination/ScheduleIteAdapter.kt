/*
 * Binds a list of vaccinations to card rows, showing the infection in one text view and the
 * vaccine in another. Each bound row keeps its Vaccination in the view tag, and one click listener
 * shared by all rows reads it back to notify the optional listener.
 */
package com.sydarix.app.fragments.vaccination

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.data.models.Vaccination

class ScheduleIteAdapter
/**
 * Custom Adapter class for Schedule Item card views
 * @param mValues the vaccinations to show
 * @param mListener the listener notified when an item is clicked
 */(
    private var mValues: List<Vaccination>,
    private val mListener: ScheduleItemFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<ScheduleIteAdapter.ViewHolder>() {

    // One instance serves every row; it finds the item through the tag, not the position.
    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as Vaccination
            // With a null listener, clicks are ignored.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_scheduleitem, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mIdView.text = item.infection
        holder.mContentView.text = item.vaccine
        // The tag is reset on each bind, so a recycled view reports its current item.
        holder.mView.tag = item
        holder.mView.setOnClickListener(mOnClickListener)
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIdView: TextView = mView.findViewById(R.id.item_number)
        val mContentView: TextView = mView.findViewById(R.id.content)

        override fun toString(): String {
            // Appends the vaccine text shown in the row.
            return "${super.toString()} '${mContentView.text}'"
        }
    }
}
