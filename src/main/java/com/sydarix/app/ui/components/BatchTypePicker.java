/*
 * A read-only text field that opens a dialog listing fixed batch types and fills itself with the
 * one tapped. Each tap clears any shown error and builds a fresh BatchTypeDialog. The dialog's
 * item listener sets the text and dismisses, and its dismiss listener reports an error if the text
 * is still not a valid word. Nothing is shown until setFragmentManager has supplied a manager.
 * isValid repeats the same word check when a form is submitted.
 */
package com.sydarix.app.ui.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.sydarix.app.R;
import com.sydarix.app.utils.Validator;

public class BatchTypePicker extends androidx.appcompat.widget.AppCompatEditText
        implements View.OnClickListener, ValidatorEditText
{
    private ErrorListener mListener;
    private FragmentManager fragmentManager;
    public BatchTypePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);
        setOnClickListener(this);
        // Not focusable, so a tap never opens the keyboard; the clickable flag and listener above
        // still send taps to onClick.
        setFocusable(false);
        setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_action_drop_down, 0
        );
    }

    @Override
    public void onClick(View v) {
        if(mListener != null)
            mListener.onRemoveError();
        // A new dialog per tap, so listeners from an earlier tap never carry over.
        BatchTypeDialog dialog = new BatchTypeDialog();
        dialog.setOnOptionItemClickListener(s -> {
            setFocusable(false);
            setText(s);
            dialog.dismiss();
        });

        // Attached before show(), because the dialog reads this field only while building its
        // view.
        dialog.setOnDismissListener(dialog1 -> {
            if(!Validator.INSTANCE.isValidWord(
                    getText().toString().trim()
            ) && mListener != null){
                mListener.onShowError("Please select a category");
            }
        });
        // With no manager set, a tap only clears the error and no dialog appears.
        if(fragmentManager != null)
            dialog.show(fragmentManager, "");
    }

    @Override
    public boolean isValid() {
        if(!Validator.INSTANCE.isValidWord(
                getText().toString().trim()
        )){
            if (mListener != null)
                mListener.onShowError("Please select a batch type.");
            return false;
        }
        return true;
    }

    @Override
    public void setOnErrorListener(ErrorListener errorListener) {
        this.mListener = errorListener;
    }

    public static class BatchTypeDialog extends DialogFragment {
        /**
         * The click position indexes straight into this array, so it must stay in the same order
         * as the adapter built from it.
         */
        private String[] products = {"Broilers", "Layers", "Others"};
        private OnOptionItemClicked mListener;
        private ListView listView;
        private OptionsAdapter adapter;
        private DialogInterface.OnDismissListener onDismissListener;

        @Override
        public View onCreateView(
                LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState
        ) {
            View view = inflater.inflate(
                    R.layout.options_list_view,
                    container,
                    false
            );
            listView = view.findViewById(R.id.options_list);
            // The adapter was created in onCreate, which runs before onCreateView, so it is
            // non-null here.
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((adapterView, view1, i, l) -> {
                if (mListener != null) mListener.onItem(products[i]);
            });

            getDialog().setTitle("Select Product");
            // Hides the text-entry part of the shared options layout, since the choices are fixed.
            view.findViewById(R.id.option_input_layout).setVisibility(View.GONE);
            // The dismiss listener only takes effect if it was set before this view was built; set
            // later, it is never attached.
            if(onDismissListener != null){
                getDialog().setOnDismissListener(d -> {
                    // Forwarding to the fragment's own onDismiss keeps DialogFragment's dismissal
                    // handling, which it normally receives through this same Dialog listener.
                    BatchTypeDialog.this.onDismiss(d);
                    onDismissListener.onDismiss(d);
                });
            }
            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            adapter = new OptionsAdapter(getActivity(), products);
        }

        public void setOnOptionItemClickListener(OnOptionItemClicked mListener){
            this.mListener = mListener;
        }
        public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener){
            this.onDismissListener = onDismissListener;
        }
        public interface OnOptionItemClicked{
            void onItem(String text);
        }
    }
    public void setFragmentManager(FragmentManager manager){
        this.fragmentManager = manager;
    }
}
