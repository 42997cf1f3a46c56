/*
 * A read-only text field that opens a dialog listing fixed products and fills itself with the one
 * tapped. Each tap clears any shown error and builds a new ProductDialog. Its item listener sets
 * the text and dismisses, and its dismiss listener reports an error if the text is still not a
 * valid word. Both listeners are attached before show(), because the dialog applies the dismiss
 * listener only while building its view. Nothing appears until setFragmentManager has been called.
 * isValid applies the same check when a form is submitted.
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

public class ProductsEditText extends androidx.appcompat.widget.AppCompatEditText
        implements View.OnClickListener, ValidatorEditText {
    private ErrorListener mListener;
    private FragmentManager fragmentManager;
    public ProductsEditText(Context context, AttributeSet attrs){
        super(context, attrs);

        setClickable(true);
        setOnClickListener(this);
        // Not focusable, so a tap goes to onClick and the keyboard never opens.
        setFocusable(false);
        setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_action_drop_down, 0
        );

    }
    @Override
    public void onClick(View v) {
        if(mListener != null) mListener.onRemoveError();
        ProductDialog dialog = new ProductDialog();
        dialog.setOnOptionItemClickListener(s -> {
            setFocusable(false);
            setText(s);
            dialog.dismiss();
        });
        dialog.setOnDismissListener(dialog1 -> {
            if(!Validator.INSTANCE.isValidWord(
                    getText().toString().trim()
            )){
                if(mListener != null) mListener.onShowError("Please select a category");
            }
        });
        // Without a manager, a tap only clears the error.
        if(fragmentManager != null)
            dialog.show(fragmentManager, "");
    }

    @Override
    public boolean isValid() {
        if(!Validator.INSTANCE.isValidWord(getText().toString().trim())){
            if(mListener != null)
                mListener.onShowError("Please select a product");
            return false;
        }
        return true;
    }

    @Override
    public void setOnErrorListener(ErrorListener errorListener) {
        mListener = errorListener;
    }

    public static class ProductDialog extends DialogFragment {
        /**
         * Click positions index straight into this array, so its order must match the adapter
         * built from it.
         */
        private String[] products = {"Chicken", "Eggs", "Others"};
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
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((adapterView, view1, i, l) -> {
                // With no item listener a tap does nothing and the dialog stays open.
                if (mListener != null) mListener.onItem(products[i]);
            });

            getDialog().setTitle("Select Product");
            // Hides the text-entry part of the shared options layout, since the choices are fixed.
            view.findViewById(R.id.option_input_layout).setVisibility(View.GONE);
            // Only a listener set before this view is built gets attached; one set later is
            // ignored.
            if(onDismissListener != null){
                getDialog().setOnDismissListener(d -> {
                    // Forwarding to the fragment's own onDismiss keeps DialogFragment's dismissal
                    // handling, which it normally receives through this same Dialog listener.
                    ProductDialog.this.onDismiss(d);
                    onDismissListener.onDismiss(d);
                });
            }
            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built here because onCreate runs before onCreateView binds it to the list.
            adapter = new OptionsAdapter(getActivity(), products);
        }

        void setOnOptionItemClickListener(OnOptionItemClicked mListener){
            this.mListener = mListener;
        }
        void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener){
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
