/*
 * Lists batches in a RecyclerView, showing supplier, formatted date, name and an icon chosen by
 * batch type. A row tap is forwarded to the listener with that row's Batch. updateData swaps in a
 * new list and redraws every row, and the batches are shown in the order given.
 */
package com.sydarix.app.ui.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sydarix.app.R;
import com.sydarix.app.data.models.Batch;
import com.sydarix.app.fragments.batch.BatchListFragment;
import com.sydarix.app.utils.DateUtils;

import java.util.List;

public class BatchListAdapter extends RecyclerView.Adapter<BatchListAdapter.BatchViewHolder> {

    /**
     * May be null, in which case row taps do nothing.
     */
    private final BatchListFragment.OnBatchListInteractionListener mListener;
    /**
     * Replaced wholesale by updateData; it is not copied or sorted.
     */
    private List<Batch> mBatches;

    public BatchListAdapter(List<Batch> items, BatchListFragment.OnBatchListInteractionListener listener) {
        mBatches = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public BatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_batch, parent, false);
        return new BatchViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final BatchViewHolder holder, int position) {
        // Stored on the holder so the click lambda reports whichever batch the recycled holder
        // currently shows.
        holder.mItem = mBatches.get(position);
        // String.valueOf turns the supplier into text before it is shown.
        holder.mSupplierTextView.setText(String.valueOf(mBatches.get(position).getSupplier()));
        holder.mDateTextView.setText(DateUtils.INSTANCE.parseDateToddMMyyyy(mBatches.get(position).getDate()));
        holder.mNameTextView.setText(mBatches.get(position).getName());
        // The match is exact and case-sensitive: "Layers" gets the egg icon, "Broilers" the
        // broiler icon, and any other type, including "layers", the generic chicken icon.
        holder.mTypeImage.setImageResource(
                holder.mItem.getType().equals("Layers") ? R.drawable.ic_type_eggs :
                        holder.mItem.getType().equals("Broilers") ? R.drawable.ic_type_broiler : R.drawable.ic_type_chicken);

        // Re-set on every bind; it reads holder.mItem only when the tap happens.
        holder.mView.setOnClickListener(v -> {
            if (null != mListener)
                mListener.onBatchListFragmentInteraction(holder.mItem);
        });
    }

    @Override
    public int getItemCount() {
        return mBatches.size();
    }

    /**
     * Every row is rebound because no finer change is reported.
     */
    public void updateData(List<Batch> batches) {
        mBatches = batches;
        notifyDataSetChanged();
    }

    public class BatchViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final TextView mSupplierTextView, mNameTextView, mDateTextView;
        final ImageView mTypeImage;
        Batch mItem;

        /**
         * Each view is found once here, and binding then only sets values on them.
         */
        BatchViewHolder(View view) {
            super(view);
            mView = view;
            mSupplierTextView = view.findViewById(R.id.batch_textView_supplier);
            mDateTextView = view.findViewById(R.id.batch_textView_quantity);
            mNameTextView = view.findViewById(R.id.batch_textView_date);
            mTypeImage = view.findViewById(R.id.chicken_type_icon);
        }

        @Override
        @NonNull
        public String toString() {
            return super.toString() + " '" + mDateTextView.getText() + "'";
        }
    }
}
