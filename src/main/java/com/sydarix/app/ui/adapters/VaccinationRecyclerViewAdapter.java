/*
 * Lists vaccination schedule entries in the order given. Each row shows the age in weeks, the
 * infection and the method. Tapping a row asks the listener to edit the entry, identified by its
 * schedule id and vaccination id. updateData replaces the list and refreshes every row.
 */
package com.sydarix.app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydarix.app.R;
import com.sydarix.app.data.models.Vaccination;
import com.sydarix.app.ui.VaccinationContract;

import java.util.List;

public class VaccinationRecyclerViewAdapter extends RecyclerView.Adapter<VaccinationRecyclerViewAdapter.ViewHolder> {

    /**
     * Replaced by updateData, and read by getItemCount and bind, so it must stay non-null.
     */
    private List<Vaccination> vaccinations;
    private final VaccinationContract.View.ListInteractionListener mListener;

    public VaccinationRecyclerViewAdapter(List<Vaccination> vaccinations, VaccinationContract.View.ListInteractionListener listener) {
        this.vaccinations = vaccinations;
        mListener = listener;
    }

    @Override
    public VaccinationRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_vaccination_schedule_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VaccinationRecyclerViewAdapter.ViewHolder holder, int position) {

        holder.bind(position);

    }

    @Override
    public int getItemCount() {
        return vaccinations.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mAgeTextView;
        final TextView mDiseaseTextView;
        final TextView mMethod;
        final View mView;
        Vaccination mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mAgeTextView = view.findViewById(R.id.vaccination_age_textView);
            mDiseaseTextView = view.findViewById(R.id.total_quantity_textView);
            mMethod = view.findViewById(R.id.date_textView);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mAgeTextView.getText() + "'";
        }

        /**
         * Fills the row from the entry at pos and sets its tap handler.
         */
        public void bind( int pos) {
            mItem = vaccinations.get(pos);
            int age = mItem.getAge();
            mDiseaseTextView.setText(mItem.getInfection());
            // Only exactly 1 is singular: 1 becomes "1 Week", while 0 and 3 become "0 Weeks" and
            // "3 Weeks".
            mAgeTextView.setText( age + (age == 1 ? " Week" : " Weeks"));

            mMethod.setText(mItem.getMethod());

            // The lambda reads mItem when tapped, so it edits whichever entry the holder was last
            // bound to.
            mView.setOnClickListener(v -> {
                if (null != mListener) {
                    mListener.edit(mItem.getScheduleId(), mItem.getId());
                }
            });

        }
    }

    /**
     * Every row is rebound because no finer change is reported.
     */
    public void updateData(List<Vaccination> vaccinations) {
        this.vaccinations = vaccinations;
        notifyDataSetChanged();
    }
}
