/*
 * Shows a list of expenses as rows that expand on tap to reveal details and, depending on the
 * role, edit and delete buttons. The adapter keeps the current list, the role string and the
 * position of the one expanded row. The inner holder reads all three while binding and writes the
 * expanded position when a row is tapped. Edit and delete clicks go to the listener, and
 * updateData or applyPermissions rebinds every row.
 */
package com.sydarix.app.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.ui.ExpensesListContract
import com.sydarix.app.utils.Currency
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.UserRoles
import net.cachapa.expandablelayout.ExpandableLayout

class ExpensesRecyclerAdapter(private var mExpenses: List<Expense>, private val mListener: ExpensesListContract.View.ExpenseItemInteraction, private val recyclerView: RecyclerView) : RecyclerView.Adapter<ExpensesRecyclerAdapter.ItemViewHolder>() {
    /**
     * Adapter position of the expanded row, or UNSELECTED; only one position is tracked, so
     * tapping another row collapses this one first.
     */
    private var selectedItem = UNSELECTED
    /**
     * Starts as "Admin" until applyPermissions is called; bind passes it to UserRoles to decide
     * whether edit and delete are shown.
     */
    private var role = "Admin"

    /**
     * Replaces the whole list and rebinds every row, and bind collapses each rebound row.
     */
    fun updateData(expenses: List<Expense>) {
        this.mExpenses = expenses
        notifyDataSetChanged()
    }

    /**
     * Rebinding every row is what applies the new role to the edit and delete buttons already on
     * screen.
     */
    fun applyPermissions(role: String) {
        this.role = role
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_expense_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun getItemCount(): Int {
        return mExpenses.size
    }

    inner class ItemViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
        private val mDescription: TextView = mView.findViewById(R.id.expense_textView_description)
        private val mAmount: TextView = mView.findViewById(R.id.expense_textView_amount)
        private val mDateTextView: TextView = mView.findViewById(R.id.expense_textView_date)
        private val mCategory: TextView = mView.findViewById(R.id.expense_textView_category)
        private val mEdit: ImageButton = mView.findViewById(R.id.expense_button_edit)
        private val mDelete: ImageButton = mView.findViewById(R.id.expense_button_delete)
        private val expandableLayout: ExpandableLayout = mView.findViewById(R.id.expense_details_expansion)
        private val divider: View = mView.findViewById(R.id.expenses_list_divider)
        private var mItem: Expense? = null

        override fun toString(): String {
            return super.toString() + " '" + mAmount.text + "'"
        }

        fun bind(position: Int) {
            // Holders are recycled, so a reused view may still be expanded for another item;
            // collapsing first makes each newly bound row start closed.
            collapse()

            mItem = mExpenses[position]

            mDescription.text = mItem!!.description
            val currency = PreferenceUtils.currency
            mAmount.text = String.format("%s %s", currency, Currency.format(mItem!!.amount))
            mCategory.text = String.format("Category: %s", mItem!!.category)
            mDateTextView.text = DateUtils.parseDateToddMMyyyy(mItem!!.date)

            mView.setOnClickListener(this)
            expandableLayout.setOnExpansionUpdateListener(this)
            mEdit.setOnClickListener(this)
            mDelete.setOnClickListener(this)

            // GONE rather than INVISIBLE, so a hidden button takes no space in the row.
            mDelete.visibility = if (UserRoles.canDelete(role)) View.VISIBLE else View.GONE
            mEdit.visibility = if (UserRoles.canEdit(role)) View.VISIBLE else View.GONE

            // Hides the divider under the last row only; for example, with 3 expenses only
            // position 2 has no divider.
            divider.visibility = if (position == mExpenses.size - 1) View.GONE else View.VISIBLE
        }

        fun expand() {
            mView.isSelected = true
            expandableLayout.expand()
            // Recorded so that a later tap on another row can find this holder and collapse it.
            selectedItem = adapterPosition
        }

        internal fun collapse() {
            mView.isSelected = false
            expandableLayout.collapse()
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.expense_button_edit -> {
                    // Clears the selection so the next row tap does not try to collapse this row.
                    selectedItem = UNSELECTED
                    mListener.onEdit(mItem)
                    collapse()
                }
                R.id.expense_button_delete -> {
                    mListener.onDelete(mItem)
                    selectedItem = UNSELECTED
                    collapse()
                }
                // Collapse the currently expanded row, then toggle this one
                else -> try {
                    // Finds the expanded row's holder, which is null when nothing is selected (-1)
                    // or that row is off screen; then only selectedItem decides the toggle.
                    val holder = recyclerView.findViewHolderForAdapterPosition(selectedItem)?.let { it as ItemViewHolder }
                    holder?.collapse()
                    // A second tap on the expanded row only closes it; with selectedItem 4, a tap
                    // on row 4 leaves UNSELECTED, while a tap on row 2 collapses 4 and expands 2.
                    if (adapterPosition == selectedItem) {
                        selectedItem = UNSELECTED
                    } else {
                        expand()
                    }
                } catch (e: ClassCastException) {
                    // Raised by the cast if the found holder is not an ItemViewHolder; the tap is
                    // then dropped.
                    e.printStackTrace()
                }
            }
        }

        override fun onExpansionUpdate(expansionFraction: Float, state: Int) {
            try {
                // Called on each expansion update, so the list keeps scrolling this row into view
                // while it opens or closes; any failure is ignored.
                recyclerView.smoothScrollToPosition(adapterPosition)
            } catch (ignored: Exception) {
            }
        }
    }

    companion object {
        private const val UNSELECTED = -1
    }
}
