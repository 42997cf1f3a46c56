/*
 * A read-only text field that opens a full-screen, searchable list of currencies read from the
 * currencies.json asset. A tap calls showOptions, which clears any error and builds a
 * CurrencyDialog. The chosen currency's symbol goes to the listener given to
 * setOnOptionItemClicked, and the field does not set its own text, so the owner has to. Typing in
 * the dialog's filter box runs CurrencyAdapter's filter, which matches name or code without regard
 * to case and swaps the list the adapter reads. Every dismissal runs a listener that reports an
 * error if the field's text is still not a valid word.
 */
package com.sydarix.app.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CurrencySymbolInput extends TextInputEditText implements
        View.OnClickListener,
        ValidatorEditText
{
    private ErrorListener mListener;
    private FragmentManager fragmentManager;
    /**
     * Receives the chosen symbol; while null, a pick just closes the dialog and the value is
     * dropped.
     */
    private CurrencyDialog.OnOptionItemClicked onOptionItemClicked;

    public CurrencySymbolInput(Context context, AttributeSet attrs){
        super(context, attrs);
        setClickable(true);
        setOnClickListener(this);
        // Not focusable, so taps reach onClick rather than the keyboard.
        setFocusable(false);
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
    @Override
    public void onClick(View v) {
        showOptions();
    }

    @Override
    public boolean isValid() {
        if(!Validator.INSTANCE.isValidWord(
                getText().toString().trim()
        )){
            if(mListener != null) mListener.onShowError("Invalid Category");
            return false;
        }
        return true;
    }

    @Override
    public void setOnErrorListener(ErrorListener errorListener) {
        this.mListener = errorListener;
    }

    public static class CurrencyDialog extends DialogFragment
    {
        private ImageButton close;
        private OnOptionItemClicked mListener;
        private ListView listView;
        private EditText filterEditText;
        private CurrencyAdapter adapter;
        private List<Currency> currencies;
        private DialogInterface.OnDismissListener dismissListener;

        @Override
        public View onCreateView(
                LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState
        ) {
            View view = inflater.inflate(
                    R.layout.currency_list_view,
                    container,
                    false
            );
            listView = view.findViewById(R.id.options_list);
            filterEditText = view.findViewById(R.id.filter_edit_text);
            close = view.findViewById(R.id.close_currency_list);
            // Closing this way still passes through onDismiss, so the validity check runs as it
            // does after a pick.
            close.setOnClickListener(v -> dismiss());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((adapterView, view1, i, l) -> {
                // getItem reads the filtered list, so position i is the row the user sees even
                // after a search has narrowed it.
                if (mListener != null) mListener.onItem(adapter.getItem(i).symbol);
                else dismiss();
            });
            getDialog().setTitle("Select Currency");

            filterEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filter runs the matching off the UI thread and publishes back on it, so the
                    // list catches up shortly after each keystroke.
                    CurrencyDialog.this.adapter.getFilter().filter(s);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });



            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set in onCreate, before the dialog is created, so the full-screen style applies to
            // it.
            setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
            currencies = getFromAssets(getContext());
            adapter = new CurrencyAdapter(getActivity(), currencies);
        }

        /**
         * Forwards every dismissal, whether from a pick, the close button or onPause, to the
         * listener after the fragment's own handling.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if(dismissListener != null) dismissListener.onDismiss(dialog);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Closing whenever the host pauses means leaving the screen dismisses the picker,
            // which also runs the dismiss check.
            dismiss();
        }

        @Override
        public void onStart() {
            super.onStart();

            Dialog dialog = getDialog();
            if (dialog != null) {
                // Applied in onStart because the dialog window exists by then; both dimensions
                // fill the screen.
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setLayout(width, height);
            }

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
         * Get the currencies from assets folder
         *
         * @return list of currencies
         */
        private List<Currency> getFromAssets(Context context) {
            List<Currency> currencies = new ArrayList<>();
            StringBuilder builder = new StringBuilder();
            try {
                // If the asset can't be read, builder stays empty, the parse below throws, and the
                // list comes back empty.
                InputStream stream = context.getAssets().open("currencies.json");
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;

                while ((line = reader.readLine()) != null) builder.append(line);
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                JSONArray jsonArray = new JSONArray(builder.toString());
                // An entry missing name, symbol or cc throws and ends the loop, keeping only the
                // currencies parsed before it.
                for (int i = 0; i < jsonArray.length(); i++) {
                    currencies.add(new Currency(
                            jsonArray.getJSONObject(i).getString("name"),
                            jsonArray.getJSONObject(i).getString("symbol"),
                            jsonArray.getJSONObject(i).getString("cc")
                    ));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return currencies;
        }
    }
    public static class CurrencyAdapter extends ArrayAdapter<Currency>{
        private List<Currency> values;
        private Context context;
        /**
         * Starts as the same list as values; filtering replaces values with new lists, while
         * original stays the full set every query searches.
         */
        private final List<Currency> original;
        private Filter filter;

        CurrencyAdapter(Context context, List<Currency> currencies){
            // The overrides below read values rather than ArrayAdapter's own storage, so filtering
            // only needs to swap that field.
            super(context, android.R.layout.simple_list_item_1, currencies);
            this.values = currencies;
            this.original = currencies;
            this.context = context;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Currency getItem(int i) {
            return values.get(i);
        }


        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so rows have to be told apart by position.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a new row on each call and shows the currency through its toString().
            TextView textView = (TextView)LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_1, viewGroup, false);
            textView.setText(values.get(i).toString());
            return textView;
        }

        @Override
        public Filter getFilter() {
            // Created once on first request and reused for every later query.
            if(filter == null) filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    List<Currency> filtered = new ArrayList<>();
                    // A null or empty query restores the full list, which covers clearing the
                    // search box.
                    if(constraint == null || constraint.length() <= 0){
                        filtered = original;
                    }
                    else {
                        // Lowercasing both sides makes matching case-blind: typing EU becomes eu
                        // and keeps any currency whose cc holds eur or whose name contains eu.
                        constraint = constraint.toString().toLowerCase();
                        for(int i = 0; i < original.size(); i++){
                            Currency currency = original.get(i);
                            if(currency.name.toLowerCase().contains(constraint.toString())
                            || currency.cc.toLowerCase().contains(constraint.toString()))
                                filtered.add(currency);
                        }
                    }
                    filterResults.count = filtered.size();
                    filterResults.values = filtered;

                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread; the swapped list is what getCount, getItem and
                    // getView read after the notify.
                    values = (List<Currency>) results.values ;
                    notifyDataSetChanged();
                }
            };
            return filter;
        }
    }

    public void setFragmentManager(FragmentManager manager){
        this.fragmentManager = manager;
    }

    // get selected currency
    public void setOnOptionItemClicked(CurrencyDialog.OnOptionItemClicked listener){
        this.onOptionItemClicked = listener;
    }
    // show options
    public void showOptions(){
        if(mListener != null) mListener.onRemoveError();
        CurrencyDialog dialog = new CurrencyDialog();
        // Only the symbol is passed on; the field's text stays as it was unless the listener sets
        // it.
        dialog.setOnOptionItemClickListener(s -> {
            if(onOptionItemClicked != null) onOptionItemClicked.onItem(s);
            dialog.dismiss();
        });
        if(fragmentManager != null) {
            dialog.show(fragmentManager, "");
            // Set after show(): the commit is deferred, and the fragment reads it when dismissed.
            dialog.setOnDismissListener(dialog1 -> {
                if(mListener != null){
                    if(!Validator.INSTANCE.isValidWord(getText().toString().trim())){
                        mListener.onShowError("Please select a currency.");
                    }
                }
            });
        }
    }
}
