/*
 * Lists the weight entries of one day as collapsible rows. Tapping a row opens its Edit and Delete
 * panel and collapses the row that was open before. The adapter's selectedItem holds the single
 * expanded position, and every ViewHolder reads and writes it. Edit and Delete calls go to the
 * WeightFragment listener, and their buttons follow the role passed to applyPermissions.
 */
package com.sydarix.app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sydarix.app.R
import com.sydarix.app.data.models.Weight
import com.sydarix.app.fragments.weight.WeightFragment
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.UserRoles

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * [RecyclerView.Adapter] that can display a [Weight].
 */
class WeightRecyclerViewAdapter(
        private var mWeights: List<Weight>?,
        private val mListener: WeightFragment.OnWeightItemInteraction,
        private val recyclerView: RecyclerView
) : RecyclerView.Adapter<WeightRecyclerViewAdapter.ViewHolder>() {

    /**
     * Position of the expanded row, or UNSELECTED (-1). The init block assigns it before any bind.
     */
    private var selectedItem: Int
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

    /**
     * The list is nullable, so !! makes a null list throw when the RecyclerView asks for the
     * count.
     */
    override fun getItemCount(): Int = mWeights!!.size


    /**
     * Clears the selection before swapping lists, so the old expanded position does not carry over
     * to a different entry.
     */
    fun updateData(weights: MutableList<Weight>) {
        selectedItem = UNSELECTED
        mWeights = weights
        notifyDataSetChanged()
    }

    fun applyPermissions(role: String) {
        this.role = role
        notifyDataSetChanged()
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView),
            View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
        lateinit var mItem: Weight

        val mDateTextView: TextView = mView.findViewById(R.id.death_textView_date)
        private val mReasonTextView: TextView = mView.findViewById(R.id.death_textView_reason)
        private val mCountTextView: TextView = mView.findViewById(R.id.death_textView_count)
        private val expandableLayout: ExpandableLayout = mView.findViewById(R.id.death_details_expansion)
        private val mEdit: ImageButton = mView.findViewById(R.id.death_button_edit)
        private val mDelete: ImageButton = mView.findViewById(R.id.death_button_delete)


        override fun toString(): String {
            return super.toString() + " '" + mReasonTextView.text + "'"
        }

        /**
         * Delete and Edit act on the bound entry and clear the selection. Any other click toggles
         * this row's expansion.
         */
        override fun onClick(view: View) {
            when (view.id) {
                R.id.death_button_delete -> {
                    mListener.onDelete(mWeights!![adapterPosition])
                    collapse()
                    selectedItem = UNSELECTED
                }
                R.id.death_button_edit -> {
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }
                else -> {
                    // Collapses the recorded expanded row if a holder exists for it. A second tap
                    // on the open row only clears the selection, while a tap on another row
                    // expands that row. For example, if row 1 is open and row 3 is tapped,
                    // selectedItem becomes 3.
                    val previousItem = recyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?

                    previousItem?.collapse()
                    if (adapterPosition == selectedItem)
                        selectedItem = UNSELECTED
                    else
                        expand()
                }
            }

        }

        fun bind(position: Int) {
            mItem = mWeights!![position]
            // Each bind starts the row collapsed and unselected, so a recycled view never keeps
            // another row's open panel.
            collapse()
            mDateTextView.text = DateUtils.parseDateToddMMyyyy(mItem.date)
            mReasonTextView.text = "Weight " + (position + 1)
            // The weight is multiplied by 1000 and printed with no decimals, so 1.25 shows as
            // "1250 gm".
            mCountTextView.text = String.format("%.0f %s", mItem.weight * 1000, "gm")
            expandableLayout.setOnExpansionUpdateListener(this)
            mDelete.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mView.setOnClickListener(this)
            // Edit and Delete are shown or hidden on every bind, using the role last passed to
            // applyPermissions.
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (!UserRoles.canDelete(role)) View.GONE else View.VISIBLE
        }

        private fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            // Recording the position lets the next tap on another row find and collapse this one.
            selectedItem = adapterPosition
        }

        private fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        /**
         * Scrolls to keep the expanding row visible. Any exception thrown while scrolling is
         * ignored.
         */
        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            // Collapsing and settled states return early, so only an opening row triggers the
            // scroll.
            if (state != ExpandableLayout.State.EXPANDING) return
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
