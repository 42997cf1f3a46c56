/*
 * Shows a list of Feeding records as rows, each with an expandable details panel and edit and
 * delete buttons. Data enters through updateData, which sorts it newest first and rebinds every
 * row. Rows are filled by ViewHolder.bind, and each holder is also the click and expansion
 * listener for its row. The adapter-wide selectedItem holds the one expanded row, and the holders
 * read and write it as the user taps. applyPermissions stores a role, and bind uses it to show or
 * hide the edit and delete buttons.
 */
package com.sydarix.app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sydarix.app.R
import com.sydarix.app.data.models.Feeding
import com.sydarix.app.fragments.feeds.FeedingListFragmentOld
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.UserRoles

import java.util.Collections

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * [RecyclerView.Adapter] that can display [Feeding] items and makes a call to the
 * specified [FeedingListFragmentOld.OnFeedsItemInteraction].
 */

class FeedingOldRecyclerViewAdapter(

    private var mFeedings: List<Feeding>?,
    private val mListener: FeedingListFragmentOld.OnFeedsItemInteraction,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<FeedingOldRecyclerViewAdapter.ViewHolder>() {
    /**
     * Adapter position of the one expanded row, or UNSELECTED when no row is expanded; holders
     * change it on taps, and updateData, edit and delete reset it.
     */
    private var selectedItem = UNSELECTED
    /**
     * Stays "Guest" until applyPermissions is called; bind reads it to decide which buttons to
     * show.
     */
    private var role = "Guest"
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_feeding_old, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(position)


    /**
     * mFeedings must be set before the RecyclerView asks for a count; a null list throws here.
     */
    override fun getItemCount(): Int = mFeedings!!.size

    fun updateData(feedings: List<Feeding>) {
        // Positions in the new list do not match the old expanded row, so the selection is cleared
        // first.
        selectedItem = UNSELECTED
        mFeedings = feedings
        // Sorts in place, newest first, because the comparator compares the second date against
        // the first; mFeedings holds the same list object, so it sees the new order.
        Collections.sort(feedings) { feedingsOld, t1 -> t1.date.compareTo(feedingsOld.date) }
        notifyDataSetChanged()
    }


    fun applyPermissions(role: String) {
        this.role = role
        // Rebinds every row so bind applies the new role to each row's buttons.
        notifyDataSetChanged()
    }


    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener,
        ExpandableLayout.OnExpansionUpdateListener {

        /** The item currently bound to this holder. */
        lateinit var mItem: Feeding
        private val mTypeTextView: TextView = mView.findViewById(R.id.death_textView_reason)

        private val mCountTextView: TextView = mView.findViewById(R.id.death_textView_count)
        val mDateTextView: TextView = mView.findViewById(R.id.death_textView_date)

        val expandableLayout: ExpandableLayout = mView.findViewById(R.id.death_details_expansion)
        val mEdit: ImageButton = mView.findViewById(R.id.death_button_edit)
        val mDelete: ImageButton = mView.findViewById(R.id.death_button_delete)

        override fun toString(): String {
            return super.toString() + " '" + mTypeTextView.text + "'"
        }

        /**
         * Edit and delete hand the record to the listener, then collapse the row and clear the
         * selection; any other click, meaning the row itself, toggles its panel.
         */
        override fun onClick(view: View) {
            when (view.id) {
                R.id.death_button_delete -> {
                    // Looks the record up by the holder's current adapter position rather than
                    // using mItem.
                    mListener.onDelete(mFeedings!![adapterPosition])
                    collapse()
                    selectedItem = UNSELECTED
                }
                R.id.death_button_edit -> {
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }
                else -> {
                    // Finds the holder of the expanded row; this is null when that row is not laid
                    // out.
                    val view1 = recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?

                    if (view1 !== null) {
                        // This also collapses the tapped row when it is the one already expanded.
                        view1.collapse()
                    }
                    // Example: with selectedItem 2, tapping row 2 collapses it and sets -1, while
                    // tapping row 5 collapses row 2 and expands row 5.
                    if (adapterPosition == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        expand()
                    }
                }
            }
        }

        fun bind(position: Int) {

            // mItem is kept so that the edit click can pass the bound record.
            mItem = mFeedings!![position]

            mDateTextView.text = DateUtils.parseDateToddMMyyyy(mItem.date)
            mTypeTextView.text = mItem.item
            // The quantity gets a "gm" suffix, so 250 shows as "250 gm".
            mCountTextView.text = String.format("%s %s", mItem.quantity.toString(), "gm")

            // A recycled holder is reset to hidden and collapsed without animation, so a previous
            // row's expansion does not show on this one.
            expandableLayout.visibility = View.GONE
            if (expandableLayout.isExpanded) expandableLayout.collapse(false)

            expandableLayout.setOnExpansionUpdateListener(this)

            mDelete.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mView.setOnClickListener(this)

            if (UserRoles.canEdit(role))
                mEdit.visibility = View.VISIBLE
            else
                mEdit.visibility = View.GONE

            if (UserRoles.canDelete(role))
                mDelete.visibility = View.VISIBLE
            else
                mDelete.visibility = View.GONE

        }

        /**
         * Setting isSelected drives the row's selected drawable state, and the row's position is
         * recorded as the only expanded one.
         */
        private fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            selectedItem = adapterPosition
        }

        /**
         * This does not clear selectedItem; the callers do that themselves.
         */
        private fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        /**
         * Runs on every animation step, so the list keeps scrolling toward this row while it opens
         * or closes; any exception from the scroll is ignored.
         */
        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            try {
                recyclerView.smoothScrollToPosition(adapterPosition)
            } catch (e: Exception) {
            }
        }
    }

    companion object {
        /**
         * -1 can never be a real adapter position, so it marks "nothing expanded".
         */
        private const val UNSELECTED = -1
    }
}
