/*
 * Builds a list of week numbers from the keys of the timeline computed for the date of birth and
 * the optional close date, and binds each one to a grid cell labelled "W n". The cell whose week
 * equals initialWeek gets the highlighted background and text colour, and every other cell gets
 * the default button style. Each bound view stores its week in its tag. One shared click listener
 * reads that tag and forwards the week to the listener; when the listener is null, clicks do
 * nothing.
 */
package com.sydarix.app.ui.components

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.utils.DateUtils

/**
 * [RecyclerView.Adapter] that displays the weeks of the timeline starting at the date of birth
 * and makes a call to the specified [WeekPickerDialogFragment.OnListFragmentInteractionListener].
 */
class WeekPickerDialogAdapter(
    val dateOfBirth: String,
    private val initialWeek: Int,
    private val mListener: WeekPickerDialogFragment.OnListFragmentInteractionListener?,
    closeDate: String? = null
) : RecyclerView.Adapter<WeekPickerDialogAdapter.ViewHolder>() {

    private var mValues : List<Int> = mutableListOf()

    init {
        val valuesKeys = DateUtils.getTimeLine(dateOfBirth, closeDate).keys
        // Sorting ascending makes position 0 the lowest week, e.g. keys {3, 1, 2} become [1, 2,
        // 3], so position 2 shows "W 3".
        mValues = ArrayList(valuesKeys).sortedBy { it }
    }

    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as Int
            // Notify the listener that a week has been selected.
            mListener?.onGoToWeek(item)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_weekpickerdialog, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mWeekView.text = "W ${item}"

        // Both branches set the background and the colour because a recycled holder keeps the
        // style of the cell it showed before.
        if(item == initialWeek){
            holder.mWeekView.setBackgroundResource(R.drawable.tag_background_primary)
            holder.mWeekView.setTextColor(Color.parseColor("#ffffff"))
        } else {
            holder.mWeekView.setBackgroundResource(R.drawable.week_button)
            holder.mWeekView.setTextColor(Color.parseColor("#757575"))
        }

        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mWeekView: TextView = mView.findViewById(R.id.item_number)

        override fun toString(): String {
            return super.toString() + " '" + mWeekView.text + "'"
        }
    }
}
