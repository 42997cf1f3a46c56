/*
 * Lists vaccination schedules and marks the one whose id equals mScheduleId as current, giving it
 * an "UnSelect" button style while the other rows show "Select". Pressing the button changes
 * mScheduleId locally, tells the listener to use or remove that schedule, and rebinds every row so
 * only one looks current. Row taps and long presses pass the bound schedule to the listener.
 */
package com.sydarix.app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.sydarix.app.R
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.fragments.vaccination.ScheduleListFragment

import java.util.Collections

/**
 * [RecyclerView.Adapter] that can display a [VaccinationSchedule].
 */
class ScheduleRecyclerViewAdapter(
        private var mValues: List<VaccinationSchedule>,
        private var mScheduleId: String?,
        private val mListener: ScheduleListFragment.OnListFragmentInteractionListener?)
    : RecyclerView.Adapter<ScheduleRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_schedule, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mItem = mValues[position]
        // Current status is worked out again on each bind from mScheduleId, so a single change
        // redraws all rows correctly.
        holder.isCurrent = mScheduleId == mValues[position].id
        if (holder.isCurrent) {
            holder.mUserButton.text = "UnSelect"
            holder.mUserButton.setTextColor(ContextCompat.getColor(holder.mView.context, R.color.colorDirtyGreen))
            holder.mUserButton.setBackgroundResource(R.drawable.schedule_button_remove)
        } else {
            holder.mUserButton.text = "Select"
            holder.mUserButton.setTextColor(ContextCompat.getColor(holder.mView.context, R.color.colorWhite))
            holder.mUserButton.setBackgroundResource(R.drawable.schedule_button)
        }
        holder.mTitleView.text = mValues[position].title
        holder.mContentView.text = mValues[position].description

        // Listeners are set on every bind and read holder.mItem at click time, so a recycled
        // holder reports the schedule it shows now.
        holder.mView.setOnClickListener {
            mListener?.onListFragmentInteraction(holder.mItem!!)
        }
        holder.mView.setOnLongClickListener {
            mListener?.updateSchedule(holder.mItem!!)
            true
        }
        holder.mUserButton.setOnClickListener {
            if (!holder.isCurrent) {
                mScheduleId = holder.mItem!!.id
                mListener!!.onUseSchedule(holder.mItem!!)
            } else {
                // "0" is stored as the cleared id, so after this no row matches unless a schedule
                // has that id.
                mScheduleId = "0"
                mListener!!.onRemoveSchedule(holder.mItem!!.id)
            }
            // A full refresh is needed because the row that was current before must also switch
            // back to Select.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = mValues.size

    fun updateSchedules(schedule: List<VaccinationSchedule>) {
        // Sorts the caller's list in place by title with case-sensitive compareTo, e.g. "B" comes
        // before "a", then keeps that same list.
        Collections.sort(schedule, Comparator<VaccinationSchedule> { o1, o2 -> o1.title.compareTo(o2.title) })
        mValues = schedule
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mTitleView: TextView = mView.findViewById(R.id.schedule_description)
        val mContentView: TextView = mView.findViewById(R.id.schedule_content)
        val mUserButton: Button = mView.findViewById(R.id.schedule_use_button)
        /**
         * Set on bind and read by the button click to choose between using and removing the
         * schedule.
         */
        var isCurrent: Boolean = false
        var mItem: VaccinationSchedule? = null

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
