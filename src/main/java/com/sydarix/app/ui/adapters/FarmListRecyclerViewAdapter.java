/*
 * Shows a flat list of farms, one row per list entry, displaying each farm's name. Tapping a row
 * reports the farm through onFarmListFragmentInteraction and tapping its settings button reports
 * it through onSettings. Both calls are skipped when no listener was given. updateData swaps in a
 * new list and redraws every row.
 */
package com.sydarix.app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydarix.app.R;
import com.sydarix.app.data.models.Farm;
import com.sydarix.app.fragments.farm.FarmListFragment;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Farm} and makes a call to the
 * specified {@link FarmListFragment.OnListFragmentInteractionListener}.
 */
public class FarmListRecyclerViewAdapter extends RecyclerView.Adapter<FarmListRecyclerViewAdapter.ViewHolder> {

    /**
     * Not final because updateData replaces it, and it must never be null since getItemCount reads
     * its size.
     */
    private List<Farm> mValues;
    private final FarmListFragment.OnListFragmentInteractionListener mListener;

    public FarmListRecyclerViewAdapter(List<Farm> items, FarmListFragment.OnListFragmentInteractionListener listener) {
        this.mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.farmlist_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The farm is stored on the holder, so the click lambdas read the farm bound at the time
        // of the tap.
        holder.mItem = mValues.get(position);
        holder.mNameView.setText(mValues.get(position).getName());

        // Listeners are set again on every bind, replacing those left from the holder's earlier
        // row.
        holder.mView.setOnClickListener(view -> {
            if (null != mListener) {
                mListener.onFarmListFragmentInteraction(holder.mItem);
            }
        });

        holder.mFarmSettings.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onSettings(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final ImageButton mFarmSettings;
        public Farm mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNameView = view.findViewById(R.id.farmListItem_name);
            mFarmSettings = view.findViewById(R.id.setting_farm);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }

    /**
     * notifyDataSetChanged rebinds all rows without item animations, since no finer change is
     * reported.
     */
    public void updateData(List<Farm> mValues) {
        this.mValues = mValues;
        notifyDataSetChanged();
    }
}
