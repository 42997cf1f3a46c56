/*
 * A read-only text field that lists country names from the codes.json asset and fills itself with
 * the chosen entry's dial code. A tap clears any shown error and builds a CountryCodeDialog. Once
 * a fragment manager is set, it shows the dialog and attaches a dismiss listener that reports an
 * error if the text is not a valid word. The dialog parses the asset in onCreate and sorts the
 * list by name before building its adapter from the names, so list positions match the codes list.
 * isValid runs the same word check when a form is submitted.
 */
package com.sydarix.app.ui.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.sydarix.app.R;
import com.sydarix.app.utils.Validator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CountryCodeInput extends TextInputEditText implements View.OnClickListener, ValidatorEditText{

    private ErrorListener mListener;
    private FragmentManager fragmentManager;
    public CountryCodeInput(Context context, AttributeSet attrs){
        super(context, attrs);
        setClickable(true);
        setOnClickListener(this);
        // Not focusable, so taps reach onClick instead of opening the keyboard.
        setFocusable(false);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_drop_down, 0);
    }
    @Override
    public void onClick(View v) {
        if(mListener != null) mListener.onRemoveError();
        CountryCodeDialog dialog = new CountryCodeDialog();
        dialog.setOnOptionItemClickListener(s -> {
            setText(s);
            dialog.dismiss();
        });
        if(fragmentManager != null) {
            dialog.show(fragmentManager, "");
            // Setting this right after show() still works, because show() only commits a
            // transaction that runs later, before onCreateView reads the field.
            dialog.setOnDismissListener(dialog1 -> {
                if(mListener != null){
                    if(!Validator.INSTANCE.isValidWord(getText().toString().trim())){
                        mListener.onShowError("Please select a category.");
                    }
                }
            });
        }
    }

    @Override
    public boolean isValid() {
        if(!Validator.INSTANCE.isValidWord(getText().toString().trim())){
            if(mListener != null) mListener.onShowError("Invalid Category");
            return false;
        }
        return true;
    }

    @Override
    public void setOnErrorListener(ErrorListener errorListener) {
        this.mListener = errorListener;
    }


    public static class CountryCodeDialog extends DialogFragment
    {
        private DialogInterface.OnDismissListener dismissListener;
        private OnOptionItemClicked mListener;
        private ListView listView;
        private OptionsAdapter adapter;
        private List<CountryCode> codes;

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
                // codes was sorted in place by getCodes during onCreate, so position i is the same
                // entry as the i-th name shown and its dial code is returned.
                if(mListener != null) mListener.onItem(codes.get(i).code);
                else dismiss();
            });
            getDialog().setTitle("Select Code");

            // hide the edit text input
            EditText input = view.findViewById(R.id.new_category_input);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setSingleLine(true);
            input.setVisibility(View.GONE);
            if(dismissListener != null) getDialog().setOnDismissListener(d -> {
                CountryCodeDialog.this.onDismiss(d);
                dismissListener.onDismiss(d);
            });

            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs before onCreateView, so codes and the adapter exist by the time the list is
            // bound.
            codes = getFromAssets(getContext());

            adapter = new OptionsAdapter(getActivity(), getCodes(codes));
        }

        // get codes
        public String [] getCodes(List<CountryCode> countryCodes){
            String[] codes;
            // Sorts the caller's list in place, not a copy. The click handler depends on this: if
            // the asset lists Uganda then Kenya, Kenya moves to index 0 in both the names and
            // codes.
            Collections.sort(countryCodes, (code, t1) -> code.name.compareTo(t1.name));
            List<String> codeNames = new ArrayList<>();
            // Sized to the list so toArray fills this array instead of allocating another.
            codes = new String[countryCodes.size()];
            for(CountryCode code : countryCodes){
                codeNames.add(code.name);
            }
            return codeNames.toArray(codes);
        }

        void setOnOptionItemClickListener(OnOptionItemClicked mListener){
            this.mListener = mListener;
        }

        void setOnDismissListener(DialogInterface.OnDismissListener listener){
            this.dismissListener = listener;
        }

        public interface OnOptionItemClicked{
            void onItem(String text);
        }
        /**
         * Get the codes from assets folder
         *
         * @return list of codes
         */
        private List<CountryCode> getFromAssets(Context context) {
            List<CountryCode> codes = new ArrayList<>();
            StringBuilder builder = new StringBuilder();
            try {
                // If the asset can't be read, builder stays empty, the parse below throws, and an
                // empty list is returned, leaving the dialog with no rows.
                InputStream stream = context.getAssets().open("codes.json");
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;

                while ((line = reader.readLine()) != null) builder.append(line);
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                JSONArray jsonArray = new JSONArray(builder.toString());
                // An entry missing name or dial_code throws and ends the loop, keeping only the
                // entries parsed before it.
                for (int i = 0; i < jsonArray.length(); i++) {
                    codes.add(new CountryCode(
                            jsonArray.getJSONObject(i).getString("name"),
                            jsonArray.getJSONObject(i).getString("dial_code")
                    ));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return codes;
        }

        /**
         * Returns the first position whose name is exactly Uganda, or 0 when none matches, so a
         * missing entry looks the same as one at the front.
         */
        private int indexOfUganda(ArrayList<CountryCode> codes){
            for(int i = 0; i < codes.size(); i++){
                if(codes.get(i).name.equals("Uganda")){
                    return i;
                }
            }
            return 0;
        }
    }
    /**
     * Must be called before a tap can show the dialog.
     */
    public void setFragmentManager(FragmentManager manager){
        this.fragmentManager = manager;
    }


}
