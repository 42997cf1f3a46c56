/*
 * Lists the water entries of one day as collapsible rows. Tapping a row expands its details panel,
 * which holds Edit and Delete buttons, and collapses whichever row was open before. At most one
 * row is open at a time: the adapter keeps its position in selectedItem, which every ViewHolder
 * reads and writes. Edit and Delete go to the WaterFragment listener, and their visibility follows
 * the role set by applyPermissions.
 */
package com.sydarix.app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sydarix.app.R
import com.sydarix.app.data.models.Water
import com.sydarix.app.fragments.water.WaterFragment
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.UserRoles

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * [RecyclerView.Adapter] that can display a [Water].
 */
class WaterRecyclerViewAdapter(
        private var mWater: List<Water>,
        private val mListener: WaterFragment.OnWaterItemInteraction, private val recyclerView: RecyclerView
) : RecyclerView.Adapter<WaterRecyclerViewAdapter.ViewHolder>() {

    /**
     * Adapter position of the expanded row, or UNSELECTED (-1) when no row is open. The init block
     * sets it to -1 before any bind.
     */
    private var selectedItem: Int =0
    /**
     * Checked on each bind to show or hide Edit and Delete. It stays "Guest" until
     * applyPermissions is called.
     */
    private var role = "Guest"
    init {
        selectedItem = UNSELECTED
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_feeding, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int = mWater!!.size

    /**
     * Clears the selection before swapping lists, so a stored position cannot point at a different
     * entry in the new list.
     */
    fun updateData(weights: List<Water>) {
        selectedItem = UNSELECTED
        mWater = weights
        notifyDataSetChanged()
    }

    /**
     * notifyDataSetChanged rebinds every row, so the new role reaches the button visibility that
     * bind sets.
     */
    fun applyPermissions(role: String) {
        this.role = role
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView),
        View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
        private val mDateTextView: TextView = mView.findViewById(R.id.death_textView_date)
        private val mReasonTextView: TextView = mView.findViewById(R.id.death_textView_reason)
        private val mCountTextView: TextView = mView.findViewById(R.id.death_textView_count)
        private val expandableLayout : ExpandableLayout = mView.findViewById(R.id.death_details_expansion)
        private val mEdit : ImageButton  = mView.findViewById(R.id.death_button_edit)
        private val mDelete : ImageButton  = mView.findViewById(R.id.death_button_delete)

        private lateinit var mItem: Water

        override fun toString(): String {
            return super.toString() + " '" + mReasonTextView.text + "'"
        }

        /**
         * Edit and Delete both act on the bound entry and clear the selection. Any other click, on
         * the row itself, toggles the row's expansion.
         */
        override fun onClick(view: View) {
            when (view.id) {
                R.id.death_button_edit -> {
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }
                R.id.death_button_delete -> {
                    mListener.onDelete(mWater[adapterPosition])
                    collapse()
                    selectedItem = UNSELECTED
                }
                else -> {
                    // Collapses the row recorded as expanded, if a holder is found for that
                    // position. Tapping the open row again then only clears the selection, while
                    // tapping another row expands it. Example: row 2 is open and row 4 is tapped,
                    // so row 2 collapses, row 4 expands and selectedItem becomes 4.
                    val previousItem = recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?

                    previousItem?.collapse()
                    if (adapterPosition == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        expand()
                    }
                }
            }

        }

        fun bind(position: Int) {
            mItem = mWater[position]
            // Each bind starts the row collapsed and unselected, so a recycled view never keeps
            // another entry's open panel.
            collapse()
            mDateTextView.text = DateUtils.parseDateToddMMyyyy(mItem.date)
            // The label uses the 1-based position, so position 0 shows "Entry 1".
            mReasonTextView.text = "Entry " + (position + 1)
            mCountTextView.text = String.format(
                "%s %s",
                mItem.quantity.toString(), "Ltr"
            )
            expandableLayout.setOnExpansionUpdateListener(this)
            mDelete.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mView.setOnClickListener(this)
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (!UserRoles.canDelete(role)) View.GONE else View.VISIBLE
        }

        private fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            // Recording adapterPosition here is what lets the next tap on a different row find and
            // collapse this one.
            selectedItem = adapterPosition
        }

        private fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        /**
         * ExpandableLayout calls this on each update of an expand or collapse animation. It
         * scrolls the parent list to this row and drops any exception the scroll throws.
         */
        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            try {
                recyclerView.smoothScrollToPosition(adapterPosition)
            } catch (ignored: Exception) {
            }
        }

    }

    companion object {
        private const val UNSELECTED = -1
    }
}
