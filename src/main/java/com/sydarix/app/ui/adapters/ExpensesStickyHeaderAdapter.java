/*
 * Shows expenses grouped into sections, one per key in the category list, with each key treated as
 * a date string. Each section header shows the formatted date and the sum of that section's
 * amounts after the currency preference, and its rows come from the map entry for the key. Tapping
 * a row expands it to show edit and delete buttons. The adapter tracks one expanded row through
 * the shared selectedItem position, which clicks, binding and updateData reset. The role string
 * decides which buttons are visible, and applyPermissions changes it and rebinds every section.
 */
package com.sydarix.app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydarix.app.R;
import com.sydarix.app.data.models.Expense;
import com.sydarix.app.data.preferences.PreferenceUtils;
import com.sydarix.app.ui.ExpensesListContract;
import com.sydarix.app.utils.Currency;
import com.sydarix.app.utils.DateUtils;
import com.sydarix.app.utils.UserRoles;

import java.util.List;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.zakariya.stickyheaders.SectioningAdapter;

public class ExpensesStickyHeaderAdapter extends SectioningAdapter {

    /**
     * Marks that no row is expanded; selectedItem holds this value after updateData, edit, delete
     * or a second tap on the expanded row.
     */
    private static final int UNSELECTED = -1;
    /**
     * Every entry of mCategories must be a key here, because the item count, the section total and
     * binding all call methods on the looked-up list without a null check.
     */
    private Map<String, List<Expense>> mExpenses;
    /**
     * Section index i shows the map entry for the key at index i, so this list alone sets section
     * order and count.
     */
    private List<String> mCategories;

    private ExpensesListContract.View.ExpenseItemInteraction mListener;
    /**
     * Flat adapter position of the expanded row, counting header positions, as returned by
     * getAdapterPosition; it is stored on the adapter so any holder can collapse the previously
     * expanded one.
     */
    private int selectedItem = UNSELECTED;
    /**
     * Used to look up the holder of the expanded row and to scroll during expansion.
     */
    private RecyclerView recyclerView;
    private String role;

    public ExpensesStickyHeaderAdapter(Map<String, List<Expense>> expenses, List<String> categories,
                                       ExpensesListContract.View.ExpenseItemInteraction listener,
                                       RecyclerView recyclerView) {
        // Until applyPermissions is called, button visibility is decided for the "Admin" role.
        role = "Admin";
        mExpenses = expenses;
        mCategories = categories;
        this.mListener = listener;
        this.recyclerView = recyclerView;
    }

    /**
     * Supplies the library's ghost header, a placeholder for the header's place in the list; an
     * empty full-width View is enough.
     */
    @Override
    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        View v = new View(parent.getContext());
        v.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GhostHeaderViewHolder(v);
    }

    //
    // Base overrides
    //

    @Override
    public int getNumberOfSections() {
        return mCategories.size();
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // Every section gets a header, so each day shows its date and total.
        return true;
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        return mExpenses.get(mCategories.get(sectionIndex)).size();
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_header_item, parent, false);
        return new HeaderViewHolder(v);
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_expense_section_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(final SectioningAdapter.HeaderViewHolder holder, int sectionIndex, int headerType) {
        HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
        viewHolder.titleTextView.setText(DateUtils.INSTANCE.parseDateToddMMyyyy(mCategories.get(sectionIndex)));
        // Example: amounts 100 and 25.5 sum to 125.5, which Currency formats and which appears
        // after the currency preference, separated by a space.
        viewHolder.totalTextView.setText(String.format("%s %s", PreferenceUtils.INSTANCE.getCurrency(), getSectionTotal(mCategories.get(sectionIndex))));
    }

    /**
     * Adds the amounts as a float, so large or many fractional values can pick up rounding error
     * before formatting; the day must be a map key.
     */
    private String getSectionTotal(String day) {
        float sum = 0;
        for (Expense expense : mExpenses.get(day)) {
            sum += expense.getAmount();
        }
        return Currency.INSTANCE.format(sum);
    }

    /**
     * Passes the section's key and the row's index within that section, not the flat position.
     */
    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType) {
        ((ItemViewHolder) viewHolder).bind(mCategories.get(sectionIndex), itemIndex);
    }

    /**
     * The selection is cleared because old positions may now point at different rows;
     * notifyAllSectionsDataSetChanged rebinds headers and rows alike.
     */
    public void updateData(Map<String, List<Expense>> data, List<String> categories) {
        mExpenses = data;
        mCategories = categories;
        selectedItem = UNSELECTED;
        notifyAllSectionsDataSetChanged();
    }

    /**
     * Rebinding every section makes each row's bind reapply button visibility for the new role.
     */
    public void applyPermissions(String role) {
        this.role = role;
        notifyAllSectionsDataSetChanged();
    }

    /**
     * One expense row whose details area opens and closes; the click and expansion callbacks rely
     * on the adapter's shared selection and RecyclerView.
     */
    public class ItemViewHolder extends SectioningAdapter.ItemViewHolder implements View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
        private final View mView;
        private final TextView mDescription;
        private final TextView mAmount;
        private final TextView mCategory;
        private final View divider;
        private final ExpandableLayout expandableLayout;
        private final ImageButton mEdit;
        private final ImageButton mDelete;
        /**
         * Set on each bind and read by the click handlers, so clicks act on the expense currently
         * shown.
         */
        private Expense mItem;

        ItemViewHolder(View view) {
            super(view);
            mView = view;
            mDescription = view.findViewById(R.id.expense_textView_description);
            mAmount = view.findViewById(R.id.expense_textView_amount);
            mCategory = view.findViewById(R.id.expense_textView_category);
            expandableLayout = view.findViewById(R.id.expense_details_expansion);
            mEdit = view.findViewById(R.id.expense_button_edit);
            mDelete = view.findViewById(R.id.expense_button_delete);
            divider = view.findViewById(R.id.expenses_list_divider);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mAmount.getText() + "'";
        }

        /**
         * parent is the section's key and item is the index in that key's list.
         */
        public void bind(String parent, int item) {
            // A recycled holder may still be expanded from the row it showed before, so it starts
            // collapsed. If this row was the selected one, the selection is cleared to match.
            collapse();
            if (getAdapterPosition() == selectedItem) {
                selectedItem = UNSELECTED;
            }
            mItem = mExpenses.get(parent).get(item);
            mDescription.setText(mItem.getDescription());
            mAmount.setText(Currency.INSTANCE.format(mItem.getAmount()));
            mCategory.setText(String.format("Category: %s", mItem.getCategory()));

            mView.setOnClickListener(this);
            mEdit.setOnClickListener(this);
            mDelete.setOnClickListener(this);
            // Edit and delete are hidden, not disabled, when UserRoles refuses the current role.
            mDelete.setVisibility(UserRoles.INSTANCE.canDelete(role) ? View.VISIBLE : View.GONE);
            mEdit.setVisibility(UserRoles.INSTANCE.canEdit(role) ? View.VISIBLE : View.GONE);

            // Example: in a section of three expenses, index 2 hides its divider and indexes 0 and
            // 1 show it.
            if (item == mExpenses.get(parent).size() - 1) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Records this row as selected; callers must collapse the previously expanded row first,
         * as the row-click branch does.
         */
        public void expand() {
            mView.setSelected(true);
            expandableLayout.expand();
            selectedItem = getAdapterPosition();
        }

        void collapse() {
            mView.setSelected(false);
            expandableLayout.collapse();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.expense_button_delete:
                    // The selection is cleared and the row collapsed after the listener runs, so
                    // the next bind starts from no selection.
                    mListener.onDelete(mItem);
                    selectedItem = UNSELECTED;
                    collapse();
                    break;

                case R.id.expense_button_edit:
                    selectedItem = UNSELECTED;
                    mListener.onEdit(mItem);
                    collapse();
                    break;

                // Row tap: collapse the expanded row if it is still laid out, then toggle.
                // Example: row 3 expanded, tap row 5, row 3 collapses and row 5 expands with
                // selectedItem 5. Tapping row 5 again collapses it above and sets UNSELECTED.
                default:
                    try {
                        // If the holder at that position is not an ItemViewHolder, for example a
                        // header, the cast throws and the catch also skips the toggle below.
                        ItemViewHolder holder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(selectedItem);
                        if (holder != null) {
                            holder.collapse();
                        }

                        if (getAdapterPosition() == selectedItem) {
                            selectedItem = UNSELECTED;
                        } else {
                            expand();
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }

        @Override
        public void onExpansionUpdate(float expansionFraction, int state) {
            try {
                // Keeps the row in view as it opens; any failure to scroll is ignored.
                recyclerView.smoothScrollToPosition(getAdapterPosition());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds the header's date title and section total views, filled in onBindHeaderViewHolder.
     */
    public class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder {

        private TextView titleTextView;
        private TextView totalTextView;

        HeaderViewHolder(View headerView) {
            super(headerView);

            titleTextView = headerView.findViewById(R.id.expenses_header_title);
            totalTextView = headerView.findViewById(R.id.expenses_header_total);
        }
    }
}
