/*
 * Shows a list of sales rows, each expanding on tap to reveal its details, with edit and delete
 * buttons that are shown or hidden according to the user's role. All holders are inner classes, so
 * they share selectedItem, the adapter position of the expanded row. A tap on a row collapses the
 * row recorded there before expanding the tapped one. updateData and applyPermissions replace the
 * adapter's state and call notifyDataSetChanged, so every visible row is rebound and collapsed.
 * Expansion updates scroll the RecyclerView toward the changing row.
 */
package com.sydarix.app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.data.models.Sale
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.ui.SalesListContract
import com.sydarix.app.utils.Currency
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.UserRoles
import net.cachapa.expandablelayout.ExpandableLayout

/**
 * AdapterClass for fragment_sales
 */
class SalesRecyclerAdapter(
    private var mSales: List<Sale>,
    private val mListener: SalesListContract.View.SalesItemInteractionListener,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<SalesRecyclerAdapter.ItemViewHolder>() {


    /**
     * Holds UNSELECTED (-1) when no row is expanded; it is set only by expand and reset by the
     * click handlers and updateData.
     */
    private var selectedItem = UNSELECTED
    fun updateData(expenses: List<Sale>) {
        mSales = expenses
        // The selection is cleared because the old position may point at a different sale, or
        // beyond the end, in the new list.
        selectedItem = UNSELECTED
        notifyDataSetChanged()
    }

    /**
     * Until applyPermissions is called, bind uses this default when deciding whether edit and
     * delete are visible.
     */
    private var role: String = "Admin"

    fun applyPermissions(role: String) {
        this.role = role
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_sales, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        holder.bind(position)
    }

    override fun getItemCount(): Int {
        return mSales.size
    }

    inner class ItemViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView),
        View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
        private val mItemTextView: TextView
        private val mTotalTextView: TextView
        private val mRateTextView: TextView
        private val mSalesDate: TextView
        private var mItem: Sale? = null
        private val mEdit: ImageButton
        private val mDelete: ImageButton
        private val expandableLayout: ExpandableLayout
        private val mDivider: View

        override fun toString(): String {
            return super.toString() + " '" + mItemTextView.text + "'"
        }

        fun bind(position: Int) {
            // Holders are recycled, so the row is collapsed before it is filled in case it was
            // expanded for another position.
            collapse()
            mItem = mSales[position]
            val item = mItem!!.item
            var s = item
            // The match ignores case, so a sale of 3 "eggs" is shown as "3 Treys", while any other
            // item keeps its own name.
            if (item.equals("Eggs", ignoreCase = true)) {
                s = "Treys"
            }
            mItemTextView.text = String.format("%s %s", mItem!!.quantity.toString(), s)
            mTotalTextView.text = PreferenceUtils.getCurrency() + " " + Currency.format(
                mItem!!.totalAmount
            )
            mRateTextView.text = String.format(
                "Rate: %s %s", PreferenceUtils.getCurrency(),
                Currency.format(mItem!!.rate)
            )
            mSalesDate.text = DateUtils.parseDateToddMMyyyy(mItem!!.date)
            expandableLayout.setOnExpansionUpdateListener(this)
            mView.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mDelete.setOnClickListener(this)
            // Each button's visibility is set in both directions, so a recycled view never keeps a
            // button from the previous role.
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE

            // Only the last row hides its divider; with 5 sales, position 4 shows none and
            // positions 0 to 3 show one.
            if (position == mSales.size - 1) {
                mDivider.visibility = View.GONE
            } else {
                mDivider.visibility = View.VISIBLE
            }
        }

        fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            // This position is what later taps on other rows read in order to collapse this row.
            selectedItem = adapterPosition
        }

        fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.sales_button_delete -> {
                    mListener.onDelete(mItem)
                    collapse()
                    selectedItem = UNSELECTED
                }

                R.id.sales_button_edit -> {
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }

                else -> {
                    // The holder is null when selectedItem is UNSELECTED or its row is off screen,
                    // and then nothing is collapsed. Tapping the expanded row again leaves it
                    // collapsed and clears the selection. Tapping any other row collapses the old
                    // one and expands this one.
                    val holder =
                        recyclerView.findViewHolderForAdapterPosition(selectedItem) as ItemViewHolder?
                    holder?.collapse()
                    if (adapterPosition == selectedItem) {
                        selectedItem = UNSELECTED
                    } else expand()
                }
            }
        }

        init {
            mItemTextView = mView.findViewById(R.id.sales_textView_item)
            mTotalTextView = mView.findViewById(R.id.sales_textView_total)
            mRateTextView = mView.findViewById(R.id.sales_textView_rate)
            mSalesDate = mView.findViewById(R.id.sales_textView_date)
            mEdit = mView.findViewById(R.id.sales_button_edit)
            mDelete = mView.findViewById(R.id.sales_button_delete)
            expandableLayout = mView.findViewById(R.id.sales_details_expansion)
            mDivider = mView.findViewById(R.id.sales_divider)
        }

        /**
         * This is called repeatedly while the expansion animates, and each call scrolls toward
         * this row; any exception the scroll throws is ignored.
         */
        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            try {
                recyclerView.smoothScrollToPosition(adapterPosition)
            } catch (ignore: Exception) {
            }
        }
    }

    companion object {
        private const val UNSELECTED = -1
    }

}
