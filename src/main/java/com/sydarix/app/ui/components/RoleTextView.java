package com.sydarix.app.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.sydarix.app.R;
import com.sydarix.app.data.models.BatchUser;

/**
 * Shows a batch user's role. While enabled, a tap offers the roles in a dialog and passes the
 * chosen one to the listener; while disabled, taps do nothing.
 */
public class RoleTextView extends AppCompatTextView {

    private OnItemSelectedListener mListener;

    public RoleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> {
            if (isEnabled()) showRoles();
        });
    }

    public interface OnItemSelectedListener {
        void onItemSelected(String role);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    /**
     * The current role is preselected; picking the same role again changes nothing.
     */
    private void showRoles() {
        final String[] roles = BatchUser.Companion.getROLES();
        String current = getText().toString();
        int checked = -1;
        for (int i = 0; i < roles.length; i++) {
            if (roles[i].equals(current)) checked = i;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.batches_choose_role)
                .setSingleChoiceItems(roles, checked, (dialog, which) -> {
                    dialog.dismiss();
                    if (!roles[which].equals(current)) {
                        setText(roles[which]);
                        if (mListener != null) mListener.onItemSelected(roles[which]);
                    }
                })
                .show();
    }
}
