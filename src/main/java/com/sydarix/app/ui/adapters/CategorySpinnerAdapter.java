/*
 * Feeds expense categories to a spinner, each shown by its toString in a one-line item. Drop-down
 * rows are inflated through ThemedSpinnerAdapter.Helper, built from the given context, so they
 * follow that context's theme. getItem and getCount read mCategories rather than ArrayAdapter's
 * own storage, so updateData can swap the list and refresh.
 */
package com.sydarix.app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.ThemedSpinnerAdapter;

import com.sydarix.app.data.models.ExpenseCategory;

import java.util.ArrayList;
import java.util.List;

public class CategorySpinnerAdapter extends ArrayAdapter<ExpenseCategory> {

    private final ThemedSpinnerAdapter.Helper mDropDownHelper;
    /**
     * Source for getItem and getCount; it starts as the same list handed to super.
     */
    private List<ExpenseCategory> mCategories;

    public CategorySpinnerAdapter(Context context, ArrayList<ExpenseCategory> result) {
        super(context, android.R.layout.simple_list_item_1, result);
        mDropDownHelper = new ThemedSpinnerAdapter.Helper(context);
        this.mCategories = result;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled convertView is reused as it is. Both branches set the text again because a
        // reused view may still show another position.
        if (convertView == null) {
            // Inflate the drop down using the helper's ViewInflater
            LayoutInflater inflater = mDropDownHelper.getDropDownViewInflater();
            view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(getItem(position).toString());
        } else {
            view = convertView;
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(getItem(position).toString());
        }
        return view;
    }

    @Override
    public ExpenseCategory getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public int getCount() {
        return mCategories.size();
    }

    /**
     * Only mCategories is replaced; the overridden getItem and getCount make it the list that is
     * read from then on.
     */
    public void updateData(List<ExpenseCategory> categories) {
        this.mCategories = categories;
        notifyDataSetChanged();
    }
}
