/*
 * Shows activity log entries in a RecyclerView, each row with an HTML-styled sentence built from
 * actor, action, description and batch name, plus a reformatted time. The entries live in mValues:
 * addItems replaces that list and topUp appends to it. Both then drop duplicates through a
 * HashSet, sort by time string in descending order and refresh every row. getLastDate reads the
 * time of the final row, which after that sort is the smallest time.
 */
package com.sydarix.app.ui.adapters;

import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sydarix.app.R;
import com.sydarix.app.data.models.ActivityLog;
import com.sydarix.app.utils.DateUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ActivityLog}
 */
public class ActivityLogAdapter extends RecyclerView.Adapter<ActivityLogAdapter.ViewHolder> {

    /**
     * Backing list; addItems adopts the caller's list object itself, so later topUp calls add into
     * that same list.
     */
    private List<ActivityLog> mValues;

    public ActivityLogAdapter(List<ActivityLog> items, int newActivityCount) {
        mValues = items;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_activity_log, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // Html.fromHtml turns the <strong> tags into bold spans, so the action and batch name show
        // bold between the plain actor and description text.
        Spanned description = Html.fromHtml(holder.mItem.getActor() + " <strong>" +  holder.mItem.getAction() + "</strong>  " + holder.mItem.getDescription() + ": <strong>" + holder.mItem.getBatchName() + "</strong>");
        holder.mIdView.setText(description);

        // The raw time string is reformatted by DateUtils before display.
        holder.mContentView.setText(DateUtils.INSTANCE.parseDateToddMMyyyyTT(holder.mItem.getTime()));

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * The given list becomes mValues and is cleared and refilled in place, so the caller's list
     * also ends up deduplicated and sorted. Duplicates are decided by ActivityLog's equals and
     * hashCode. The HashSet loses the order, and the sort below restores it.
     */
    public void addItems(List<ActivityLog> newItems, int cursor) {
        mValues = newItems;
        HashSet<ActivityLog> mList = new HashSet<>(mValues);
        mValues.clear();
        mValues.addAll(mList);
        // The comparator compares o2 with o1, so larger time strings come first: "b" sorts before
        // "a".
        Collections.sort(mValues, (o1, o2) -> o2.getTime().compareTo(o1.getTime()));
        notifyDataSetChanged();
    }

    /**
     * Returns the time of the last row, the smallest after the descending sort; on an empty list
     * get(-1) throws IndexOutOfBoundsException.
     */
    public String getLastDate() {
        return mValues.get(mValues.size() - 1).getTime();
    }

    /**
     * Adds to the current list, then applies the same dedup and sort as addItems, so entries
     * already present do not appear twice.
     */
    public void topUp(List<ActivityLog> items) {
        mValues.addAll(items);
        HashSet<ActivityLog> mList = new HashSet<>(mValues);
        mValues.clear();
        mValues.addAll(mList);
        Collections.sort(mValues, (o1, o2) -> o2.getTime().compareTo(o1.getTime()));
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        final TextView mIdView;
        final TextView mContentView;
        public ActivityLog mItem;

        /**
         * Looks up the two text views once, so binding does not search the layout again.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.item_number);
            mContentView = view.findViewById(R.id.content);
        }

        @Override
        @NonNull
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
