/*
 * Lists death records, newest first, as rows that expand to reveal edit and delete buttons.
 * selectedItem, shared by all holders, holds the adapter position of the expanded row. A row tap
 * collapses the recorded row through the RecyclerView, then expands the tapped row, or just clears
 * the selection if that row was the open one. Binding always collapses a row, and edit or delete
 * clear the selection around their listener calls. applyPermissions sets the role that decides
 * whether edit and delete are visible.
 */
package com.sydarix.app.ui.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sydarix.app.R;
import com.sydarix.app.data.models.Death;
import com.sydarix.app.ui.DeathListContract;
import com.sydarix.app.utils.DateUtils;
import com.sydarix.app.utils.UserRoles;

import java.util.Collections;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class DeathRecyclerViewAdapter extends RecyclerView.Adapter<DeathRecyclerViewAdapter.ViewHolder> {

    private List<Death> mDeaths;
    private final DeathListContract.View.OnDeathItemInteraction mListener;
    /**
     * Marker meaning no row is expanded.
     */
    private static final int UNSELECTED = -1;
    /**
     * Used to find the holder of the expanded row and to scroll to a row while it expands or
     * collapses.
     */
    private RecyclerView recyclerView;
    private int selectedItem = UNSELECTED;
    /**
     * Until applyPermissions runs, UserRoles decides button visibility for "Guest".
     */
    private String role = "Guest";

    public DeathRecyclerViewAdapter(List<Death> items, DeathListContract.View.OnDeathItemInteraction listener, RecyclerView recyclerView) {
        mDeaths = items;
        mListener = listener;
        this.recyclerView = recyclerView;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_death, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mDeaths.size();
    }

    /**
     * The selection is reset because the stored position refers to the old list. The caller's list
     * is then sorted in place, with t1 before death, giving descending dates.
     */
    public void updateData(List<Death> items) {
        selectedItem = UNSELECTED;
        mDeaths = items;
        Collections.sort(mDeaths, (death, t1) -> t1.getDate().compareTo(death.getDate()));
        notifyDataSetChanged();
    }

    public void applyPermissions(String role) {
        this.role = role;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
        final View mView;
        final TextView mDateTextView;
        final TextView mReasonTextView;
        final TextView mCountTextView;
        final ExpandableLayout expandableLayout;
        final ImageButton mEdit;
        final ImageButton mDelete;
        Death mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;

            mDateTextView = view.findViewById(R.id.death_textView_date);
            mReasonTextView = view.findViewById(R.id.death_textView_reason);
            mCountTextView = view.findViewById(R.id.death_textView_count);
            expandableLayout = view.findViewById(R.id.death_details_expansion);
            mEdit = view.findViewById(R.id.death_button_edit);
            mDelete = view.findViewById(R.id.death_button_delete);
        }

        @Override
        @NonNull
        public String toString() {
            return super.toString() + " '" + mReasonTextView.getText() + "'";
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.death_button_delete:
                    // The record is taken from the holder's current adapter position.
                    mListener.onDelete(mDeaths.get(getAdapterPosition()));
                    collapse();
                    selectedItem = UNSELECTED;
                    break;
                case R.id.death_button_edit:
                    selectedItem = UNSELECTED;
                    mListener.onEdit(mItem);
                    collapse();
                    break;
                default:
                    // Collapses the previously expanded row if it is on screen. The result is null
                    // when that row is off screen or nothing is selected, and then nothing
                    // happens.
                    ViewHolder selectedHolder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(selectedItem);
                    if (selectedHolder != null) {
                        selectedHolder.collapse();
                    }

                    // Tapping the open row toggles it shut: its own holder was collapsed just
                    // above, so clearing the selection is enough. For example, with row 3 open,
                    // tapping row 5 collapses row 3 and sets selectedItem to 5; tapping row 5
                    // again collapses it and sets selectedItem to -1.
                    if (getAdapterPosition() == selectedItem) {
                        selectedItem = UNSELECTED;
                    } else {
                        expand();
                    }
                    break;
            }
        }

        @SuppressLint("SetTextI18n")
        public void bind(int position) {
            // A recycled holder may still be expanded from another row, so every bind starts
            // collapsed. If this position was the expanded one, it is deselected so the state
            // matches the collapsed view.
            collapse();
            if (position == selectedItem) {
                selectedItem = UNSELECTED;
            }

            mItem = mDeaths.get(position);
            int num = mDeaths.get(position).getCount();

            mDateTextView.setText(DateUtils.INSTANCE.parseDateToddMMyyyy(mDeaths.get(position).getDate()));
            mReasonTextView.setText(String.format("Cause: %s", mDeaths.get(position).getComment()));
            // Counts below ten are zero-padded to two digits: 7 shows as "07", 12 as "12".
            mCountTextView.setText(num < 10 ? "0" + num : String.valueOf(num));
            expandableLayout.setOnExpansionUpdateListener(this);

            // This holder handles all three clicks, and onClick tells them apart by view id.
            mDelete.setOnClickListener(this);
            mEdit.setOnClickListener(this);
            mView.setOnClickListener(this);


            // Buttons the role may not use are GONE, not just hidden, so they take no space.
            mDelete.setVisibility(UserRoles.INSTANCE.canDelete(role) ? View.VISIBLE : View.GONE);
            mEdit.setVisibility(UserRoles.INSTANCE.canEdit(role) ? View.VISIBLE : View.GONE);
        }

        private void expand() {
            mView.setSelected(true);
            expandableLayout.expand();
            // The position is recorded after expanding, so the next row tap can find and collapse
            // this row.
            selectedItem = getAdapterPosition();
        }

        private void collapse() {
            mView.setSelected(false);
            expandableLayout.collapse();
        }

        @Override
        public void onExpansionUpdate(float expansionFraction, int state) {
            try {
                // Runs as the expansion animates, scrolling repeatedly so the row stays in view
                // while it opens or closes.
                recyclerView.smoothScrollToPosition(getAdapterPosition());
            } catch (Exception e) {
            }
        }
    }
}
