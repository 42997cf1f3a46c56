/*
 * Lists egg records as rows that show the date, trays with leftover eggs, damage, and a laying
 * percentage with a trend arrow. The arrow compares each row with the next one. Tapping a row
 * expands its details, and only one row stays open at a time because the previously selected
 * holder is collapsed through selectedItem. The edit and delete buttons appear according to the
 * role from applyPermissions and forward the record to the listener. Both updateData and
 * applyPermissions rebind every row.
 */
package com.sydarix.app.ui.adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sydarix.app.R
import com.sydarix.app.data.models.Eggs
import com.sydarix.app.ui.EggsListContract
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.UserRoles

import java.util.Locale

import net.cachapa.expandablelayout.ExpandableLayout

/**
 * [RecyclerView.Adapter] that can display an [Eggs] and makes a call to the
 * specified [com.sydarix.app.ui.EggsListContract.View.EggsItemInteractionListener].
 */
class EggsRecyclerViewAdapter(
    private var mEggs: List<Eggs>,
    private val mRecyclerView: RecyclerView,
    private val mListener: EggsListContract.View.EggsItemInteractionListener
) :
    RecyclerView.Adapter<EggsRecyclerViewAdapter.ViewHolder>() {
    /**
     * Adapter position of the expanded row, or UNSELECTED when none is expanded.
     */
    private var selectedItem: Int
    private var role: String = "Guest"

    init {
        selectedItem = UNSELECTED
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_eggs, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        return mEggs.size
    }

    fun updateData(eggs: List<Eggs>) {
        mEggs = eggs
        notifyDataSetChanged()
    }

    fun applyPermissions(role: String) {
        this.role = role
        notifyDataSetChanged()
    }

    inner class ViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView),
        View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
        private val mDateTextView: TextView = mView.findViewById(R.id.eggs_textView_date)
        private val mTreysTextView: TextView = mView.findViewById(R.id.eggs_textView_treys)
        private val mDamageTextView: TextView = mView.findViewById(R.id.eggs_textView_damage)
        private val mPercentageTextView: TextView = mView.findViewById(R.id.eggs_textView_percentage)
        private val mDirection: ImageView = mView.findViewById(R.id.eggs_image_direction)
        private val mEdit: ImageButton = mView.findViewById(R.id.eggs_button_edit)
        private val mDelete: ImageButton = mView.findViewById(R.id.eggs_button_delete)
        private val expandableLayout: ExpandableLayout = mView.findViewById(R.id.eggs_details_expansion)
        private lateinit var mItem: Eggs

        fun bind(position: Int) {
            // Every bind starts collapsed, so a recycled holder never shows another row's details
            // and expansion is not restored on rebind.
            collapse()
            mItem = mEggs[position]
            mDateTextView.text = DateUtils.parseDateToddMMyyyy(mItem.date)
            // For example, treys 12 with remainderEggs 5 gives "12 Trays, 5 Eggs", while a
            // remainder of 0 gives "12 Trays".
            val eggs: String = if (mItem.remainderEggs > 0) """, ${mItem.remainderEggs} Eggs""" else ""
            val treys = "%s Trays$eggs"
            mTreysTextView.text = String.format(treys, mItem.treys.toString())
            mDamageTextView.text = String.format("%s Damaged", mItem.damage.toString())
            // The arrow compares against the next entry; an equal percentage counts as up, e.g.
            // 80.0 vs 80.0 shows up. The last row has no next entry, so its arrow is cleared.
            if (position + 1 < mEggs.size) {
                val percentage: Int =
                    if (mItem.percentage - mEggs[position + 1].percentage >= 0) R.drawable.icon_percentage_up else R.drawable.icon_percentage_down
                // From API 21 the drawable is loaded through the context; older versions set it by
                // resource id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mDirection.setImageDrawable(mDirection.context.getDrawable(percentage))
                } else {
                    mDirection.setImageResource(percentage)
                }
            } else {
                mDirection.setImageDrawable(null)
            }
            // The English locale keeps the decimal separator a dot, e.g. 83.46 becomes "83.5%".
            mPercentageTextView.text = String.format(
                "%s%%", String.format(
                    Locale.ENGLISH,
                    "%.1f",
                    mItem.percentage
                )
            )
            // The holder itself handles clicks on the row and on both buttons; onClick tells them
            // apart by view id.
            expandableLayout.setOnExpansionUpdateListener(this)
            mView.setOnClickListener(this)
            mDelete.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            // Hidden buttons are GONE, so they take no space in the row.
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE
        }

        override fun toString(): String {
            return super.toString() + " '" + mTreysTextView.text + "'"
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.eggs_button_edit -> {
                    // The selection is cleared before the listener is called, and the row then
                    // collapses.
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }
                R.id.eggs_button_delete -> {
                    // Passes the record together with its current adapter position.
                    mListener.onDelete(mItem, adapterPosition)
                    collapse()
                    selectedItem = UNSELECTED
                }
                else -> {
                    // Row tap: this collapses the row expanded before, if its holder is visible.
                    // Tapping that same row clears the selection, while tapping any other row
                    // expands it and records its position.
                    val oldHolder =
                        mRecyclerView.findViewHolderForAdapterPosition(selectedItem) as ViewHolder?
                    oldHolder?.collapse()
                    if (adapterPosition == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        expand()
                    }
                }
            }
        }

        fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            // Stored so that the next row tap can find and collapse this holder.
            selectedItem = adapterPosition
        }

        fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        /**
         * Called on every expansion update, so the list keeps scrolling toward the selected row
         * while it opens or closes. Any exception from the scroll is caught and ignored.
         */
        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            try {
                mRecyclerView.smoothScrollToPosition(
                    selectedItem
                )
            } catch (ignored: Exception) {
            }
        }
    }

    companion object {
        /**
         * A value of -1 can never be a real adapter position.
         */
        private const val UNSELECTED = -1
    }
}
