/*
 * Lists the users of a batch with name, extra text and role, and lets an admin change or remove
 * other users. applyPermissions stores the viewer's role and redraws. Only when that role is
 * "Admin" do non-owner rows get an enabled role selector, which reports changes through onUpdate,
 * and a long press, which reports onRemove. Owner rows are always dimmed and never editable.
 * updateData sorts users by name before showing them.
 */
package com.sydarix.app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sydarix.app.R;
import com.sydarix.app.data.models.BatchUser;
import com.sydarix.app.fragments.batch.BatchUserFragment;
import com.sydarix.app.ui.components.RoleTextView;

import java.util.Collections;
import java.util.List;

public class BatchUsersAdapter extends RecyclerView.Adapter<BatchUsersAdapter.BatchViewHolder> {

    private final BatchUserFragment.BatchUserListInteractionListener mListener;
    private List<BatchUser> mBatchUsers;
    /**
     * The viewer's role. It starts empty, so every row stays read-only until applyPermissions sets
     * "Admin".
     */
    private String role = "";

    public BatchUsersAdapter(List<BatchUser> items, BatchUserFragment.BatchUserListInteractionListener listener) {
        mBatchUsers = items;
        mListener = listener;
    }

    @Override
    public @NonNull
    BatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_batch_user, parent, false);
        return new BatchViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final BatchViewHolder holder, int position) {
        holder.mItem = mBatchUsers.get(position);
        holder.mExtraTextView.setText(mBatchUsers.get(position).getExtra());
        holder.mNameTextView.setText(mBatchUsers.get(position).getName());
        holder.mRoleTextView.setText(mBatchUsers.get(position).getRole());


        // Owner rows are drawn at 60% opacity. Other rows are set back to full opacity because a
        // recycled holder may still carry the dimmed alpha from an earlier owner row.
        if(holder.mItem.getRole().equals("Owner")){
            holder.mView.setAlpha(.6f);
        } else {
            holder.mView.setAlpha(1f);
        }

        // Both conditions must hold, so even an admin cannot edit or remove the owner.
        if (role.equals("Admin") && !holder.mItem.getRole().equals("Owner")){
            holder.mRoleTextView.setEnabled(true);

            // The selector passes the chosen value s, which is sent together with this row's user.
            holder.mRoleTextView.setOnItemSelectedListener(s -> {
                if (null != mListener) {
                    mListener.onUpdate(holder.mItem, s);
                }
            });

            holder.mView.setOnLongClickListener(v -> {
                if (null != mListener) {
                    mListener.onRemove(holder.mItem);
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            });
        } else {
            // The selector is disabled and the long press is cleared, undoing what a recycled
            // holder may have had set on an admin row.
            holder.mRoleTextView.setEnabled(false);
            holder.mView.setOnLongClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mBatchUsers.size();
    }

    public void updateData(List<BatchUser> items) {
        // Sorts the caller's list in place with case-sensitive String.compareTo, so "Zed" comes
        // before "bob" because uppercase letters sort before lowercase.
        Collections.sort(items, (user, t1) -> user.getName().compareTo(t1.getName()));
        mBatchUsers = items;
        notifyDataSetChanged();
    }

    /**
     * Every row is redrawn so the new role takes effect on all of them.
     */
    public void applyPermissions(String role) {
        this.role = role;
        notifyDataSetChanged();
    }

    public class BatchViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final RoleTextView mRoleTextView;
        final TextView mExtraTextView, mNameTextView;
        BatchUser mItem;

        public BatchViewHolder(View view) {
            super(view);
            mView = view;
            mRoleTextView = view.findViewById(R.id.batch_user_role_text);
            mExtraTextView = view.findViewById(R.id.batch_user_extra_text);
            mNameTextView = view.findViewById(R.id.batch_user_name_text);
        }

        @Override

        public @NonNull
        String toString() {
            return super.toString() + " '" + mExtraTextView.getText() + "'";
        }
    }
}
