/*
 * Shows sales grouped into sticky-header sections, one per key in mCategories, where each header
 * shows a converted title and the sum of that section's sale amounts. Section order comes from
 * mCategories, while rows are looked up by the same key in mSales, so every category needs a map
 * entry or counting and binding throw. Tapping a row expands its details and collapses the row
 * that was open before, which is tracked through the adapter-wide selectedItem position. Edit and
 * delete taps go to the listener, and the role string from applyPermissions decides on each bind
 * whether those buttons show.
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

import org.zakariya.stickyheaders.SectioningAdapter

/**
 * recyclerView is kept so a tapped row can find the holder of the previously expanded row and
 * scroll to itself while expanding.
 */
class SalesStickyHeaderAdapter(mSales: Map<String, List<Sale>>, private var mCategories: MutableList<String>?, private val mListener: SalesListContract.View.SalesItemInteractionListener, private val recyclerView: RecyclerView) : SectioningAdapter() {
    private var mSales: Map<String, List<Sale>>
    /**
     * Adapter position of the expanded row, or UNSELECTED when none; shared by every
     * ItemViewHolder, so only one row is tracked as open.
     */
    private var selectedItem = UNSELECTED
    /**
     * Role used until applyPermissions is called; it is checked against UserRoles on every row
     * bind.
     */
    private var role = "Admin"

    init {
        this.mSales = mSales
    }

    /**
     * The ghost header here is an empty view with full width and content height.
     */
    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup): SectioningAdapter.GhostHeaderViewHolder {
        val view = View(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return SectioningAdapter.GhostHeaderViewHolder(view)
    }

    override fun getNumberOfSections(): Int {
        // Throws if mCategories is null; it is set only by the constructor or updateData.
        return mCategories!!.size
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        // A category with no map entry throws IllegalStateException instead of showing an empty
        // section.
        val category = mCategories!![sectionIndex]
        val items: List<Sale> = mSales[category]
                ?: throw IllegalStateException("")
        return items.size
    }

    /**
     * Every section gets a header, which carries its title and total.
     */
    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        return true
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup, headerType: Int): SectioningAdapter.HeaderViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.section_header_item, parent, false)
        return HeaderViewHolder(view)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): SectioningAdapter.ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_sales, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindHeaderViewHolder(viewHolder: SectioningAdapter.HeaderViewHolder?, sectionIndex: Int, headerType: Int) {
        val holder = viewHolder as HeaderViewHolder?
        holder!!.titleTextView.text = DateUtils.parseDateToddMMyyyy(mCategories!![sectionIndex])
        holder.totalTextView.text = String.format("%s %s", PreferenceUtils.currency, sectionTotal(mCategories!![sectionIndex]))
    }

    /**
     * Adds totalAmount over the section as a Float, e.g. 12.5 + 7.5 gives 20.0, then formats it
     * with Currency.format; this runs again on every header bind.
     */
    private fun sectionTotal(category: String): String {
        val items: List<Sale> = mSales[category] ?: throw IllegalStateException("")
        var total = 0.0f
        for (item in items) {
            total += item.totalAmount
        }
        return Currency.format(total)
    }

    override fun onBindItemViewHolder(viewHolder: SectioningAdapter.ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemType: Int) {
        val holder = viewHolder as ItemViewHolder?
        holder!!.bind(mCategories!![sectionIndex], itemIndex)
    }

    /**
     * The selection is reset first, because stored positions no longer point at the same rows once
     * both collections are swapped.
     */
    fun updateData(sales: Map<String, List<Sale>>, categories: MutableList<String>) {
        selectedItem = UNSELECTED
        mSales = sales
        mCategories = categories
        notifyAllSectionsDataSetChanged()
    }

    /**
     * A full refresh rebinds every visible row so edit and delete visibility follows the new role.
     */
    fun applyPermissions(role: String) {
        this.role = role
        notifyDataSetChanged()
    }

    private inner class HeaderViewHolder constructor(itemView: View) :
            SectioningAdapter.HeaderViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.expenses_header_title)
        val totalTextView: TextView = itemView.findViewById(R.id.expenses_header_total)
    }

    /**
     * Listens to taps on its row and its edit and delete buttons, and to expansion progress of its
     * details panel.
     */
    inner class ItemViewHolder constructor(private val mView: View) : SectioningAdapter.ItemViewHolder(mView), View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {

        private val mItemTextView: TextView = mView.findViewById(R.id.sales_textView_item)
        private val mTotalTextView: TextView = mView.findViewById(R.id.sales_textView_total)
        private val mRateTextView: TextView = mView.findViewById(R.id.sales_textView_rate)
        private val mEdit: ImageButton = mView.findViewById(R.id.sales_button_edit)
        private val mDelete: ImageButton = mView.findViewById(R.id.sales_button_delete)
        private val expandableLayout: ExpandableLayout = mView.findViewById(R.id.sales_details_expansion)
        private val mDivider: View = mView.findViewById(R.id.sales_divider)
        /**
         * Sale bound last; it is handed to the listener on edit or delete.
         */
        private var mItem: Sale? = null

        fun bind(section: String, position: Int) {
            // Rows are recycled, so each bind starts collapsed and a reused view does not show
            // details open for another sale.
            collapse()
            val items: List<Sale> = mSales[section]
                    ?: throw IllegalStateException("")
            mItem = items[position]
            // Items named Eggs in any letter case get the label "Treys", e.g. quantity 3 shows "3
            // Treys".
            val item = if (mItem!!.item.equals("Eggs", ignoreCase = true)) {
                "Treys"
            } else {
                mItem!!.item
            }
            mItemTextView.text = String.format("%s %s", mItem!!.quantity.toString(), item)
            // The row total is the sale's stored totalAmount, shown with the currency.
            mTotalTextView.text = String.format("%s %s", PreferenceUtils.currency, Currency.format(mItem!!.totalAmount))
            mRateTextView.text = String.format("Rate: %s %s", PreferenceUtils.currency, Currency.format(mItem!!.rate))
            expandableLayout.setOnExpansionUpdateListener(this)
            mView.setOnClickListener(this)
            mEdit.setOnClickListener(this)
            mDelete.setOnClickListener(this)
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE
            val sectionItems: List<Sale> = mSales[section]
                    ?: throw IllegalStateException("")
            // Only the last row of a section hides its divider, e.g. with 4 sales only position 3
            // has none.
            if (position == sectionItems.size - 1) {
                mDivider.visibility = View.GONE
            } else {
                mDivider.visibility = View.VISIBLE
            }
        }

        override fun toString(): String {
            return super.toString() + " '" + mItemTextView.text + "'"
        }

        fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            // Records this row as the open one so a later tap on another row can collapse it.
            selectedItem = adapterPosition
        }

        fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.sales_button_edit -> {
                    // Edit and delete both clear the selection and collapse the row, around the
                    // listener call.
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }
                R.id.sales_button_delete -> {
                    mListener.onDelete(mItem)
                    collapse()
                    selectedItem = UNSELECTED
                }
                else -> {
                    // Read before anything is collapsed, since collapsing the previous holder may
                    // be this same row and would change the value.
                    val wasOpen = expandableLayout.isExpanded
                    val viewHolder: ItemViewHolder?
                    viewHolder = recyclerView.findViewHolderForAdapterPosition(selectedItem) as ItemViewHolder?
                    viewHolder?.collapse()
                    // A tap on the open row only closes it; otherwise this row expands, e.g.
                    // selectedItem 2 and a tap on row 5 collapses row 2, expands row 5 and sets
                    // selectedItem to 5.
                    if (adapterPosition == selectedItem && wasOpen) {
                        selectedItem = UNSELECTED
                    } else {
                        expand()
                    }
                }
            }
        }

        /**
         * Scrolls toward this row on each expansion progress update; any exception from the scroll
         * call is ignored.
         */
        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            try {
                recyclerView.smoothScrollToPosition(adapterPosition)
            } catch (ignored: Exception) {
            }
        }
    }

    companion object {
        /**
         * Value meaning no row is expanded.
         */
        private const val UNSELECTED = -1
    }
}
