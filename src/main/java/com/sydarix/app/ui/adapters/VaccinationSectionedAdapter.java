/*
 * Shows a vaccination schedule grouped into sections by age in weeks, which are the map's keys.
 * Each header shows the week count and the calendar date for that age, worked out from the date of
 * birth. Each row shows its date, vaccine, infection, age and method, plus a checkbox that is
 * ticked when a check with the same vaccination id exists. Toggling the checkbox reports the new
 * state to CheckListener. When the header for the current age in weeks is bound, the list scrolls
 * to it.
 */
package com.sydarix.app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydarix.app.R;
import com.sydarix.app.data.models.Vaccination;
import com.sydarix.app.data.models.VaccinationCheck;
import com.sydarix.app.ui.VaccinationContract;
import com.sydarix.app.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zakariya.stickyheaders.SectioningAdapter;

public class VaccinationSectionedAdapter extends SectioningAdapter {

    /**
     * Every key in mCategories must map to a non-null list, since counts and binding use the
     * result directly.
     */
    private Map<Integer, List<Vaccination>> mVaccinations;
    /**
     * Section order is the key set's iteration order when the list was built, so the sections are
     * sorted only if the map iterates in sorted order.
     */
    private List<Integer> mCategories;
    private final VaccinationContract.View.CheckListener mListener;
    private RecyclerView mRecyclerView;
    /**
     * May be null, in which case every checkbox shows unticked.
     */
    private List<VaccinationCheck> vaccinationChecks;
    /**
     * Passed to DateUtils to turn week ages into dates and to get the current age in weeks.
     */
    private String dateOfBirth;

    public VaccinationSectionedAdapter(Map<Integer, List<Vaccination>> vaccinationMap, String dateOfBirth, List<VaccinationCheck> checks, VaccinationContract.View.CheckListener listener,
                                       RecyclerView recyclerView) {
        super();
        mVaccinations = vaccinationMap;
        // Copies the keys into a list so each section index maps to one week value.
        mCategories = new ArrayList<>(vaccinationMap.keySet());
        this.vaccinationChecks = checks;
        this.dateOfBirth = dateOfBirth;
        mListener = listener;
        this.mRecyclerView = recyclerView;
    }

    @Override
    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        View v = new View(parent.getContext());
        v.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new GhostHeaderViewHolder(v);
    }

    @Override
    public int getNumberOfSections() {
        return mCategories.size();
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        return true;
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        return mVaccinations.get(mCategories.get(sectionIndex)).size();
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vaccine_section_header, parent, false);
        return new VaccinationSectionedAdapter.HeaderViewHolder(v);
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_vaccination_item, parent, false);
        return new VaccinationSectionedAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder holder, int sectionIndex, int headerType) {
        VaccinationSectionedAdapter.HeaderViewHolder viewHolder = (VaccinationSectionedAdapter.HeaderViewHolder) holder;
        // Example: key 1 gives "1 Week" and key 4 gives "4 Weeks"; the comparison with the int
        // literal unboxes the Integer.
        viewHolder.titleTextView.setText(mCategories.get(sectionIndex) + (mCategories.get(sectionIndex) == 1 ? " Week" : " Weeks"));
        // The date on which that week of age falls, counted from the date of birth.
        viewHolder.totalTextView.setText(DateUtils.INSTANCE.dateFromAge(dateOfBirth, mCategories.get(sectionIndex)));

        // The age is worked out again on each header bind. If this section matches it, the list
        // scrolls to the header, so the jump can repeat whenever that header is rebound.
        int age = DateUtils.INSTANCE.toWeeks(dateOfBirth);
        if(mCategories.get(sectionIndex) == age) {
            mRecyclerView.scrollToPosition(getAdapterPositionForSectionHeader(sectionIndex));
        }
    }
    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType) {
        ((VaccinationSectionedAdapter.ItemViewHolder) viewHolder).bind(mCategories.get(sectionIndex), itemIndex);
    }

    /**
     * The full refresh rereads the checks for every checkbox.
     */
    public void addChecks(List<VaccinationCheck> checks) {
        this.vaccinationChecks = checks;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the section order from the new key set; the current checks and date of birth are
     * kept.
     */
    public void updateData(Map<Integer, List<Vaccination>> listMap) {
        mVaccinations = listMap;
        mCategories = new ArrayList<>(listMap.keySet());
        notifyAllSectionsDataSetChanged();
    }

    public class ItemViewHolder extends SectioningAdapter.ItemViewHolder implements View.OnClickListener {
        final View mView;
        final TextView mDateTextView;
        final TextView mAgeTextView;
        final TextView mDiseaseTextView;
        final TextView mVaccine;
        final TextView mMethod;
        final CheckBox isComplete;
        Vaccination mItem;

        ItemViewHolder(View view) {
            super(view);
            mView = view;
            mDateTextView = view.findViewById(R.id.vaccination_date_textView);
            mAgeTextView = view.findViewById(R.id.vaccination_age_textView);
            mDiseaseTextView = view.findViewById(R.id.total_quantity_textView);
            mVaccine = view.findViewById(R.id.day_textView);
            mMethod = view.findViewById(R.id.date_textView);
            isComplete = view.findViewById(R.id.vaccination_complete_checkbox);
            mView.setOnClickListener(this);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mDiseaseTextView.getText() + "'";
        }

        /**
         * parent is the section's week key and pos is the index in that week's list.
         */
        public void bind(int parent, int pos) {
            mItem = mVaccinations.get(parent).get(pos);
            mDateTextView.setText(DateUtils.INSTANCE.dateFromAge(dateOfBirth, mItem.getAge()));

            mVaccine.setText(mItem.getVaccine());
            mDiseaseTextView.setText(mItem.getInfection());
            mAgeTextView.setText( mItem.getAge() + (mItem.getAge() == 1 ? " Week" : " Weeks"));
            mMethod.setText(mItem.getMethod());

            // Detach the listener first so that recycling does not report a change
            isComplete.setOnCheckedChangeListener(null);
            isComplete.setChecked(isChecked(mItem));
            // The listener reads mItem when toggled, and mListener must be non-null because it is
            // called without a check.
            isComplete.setOnCheckedChangeListener((button, checked) -> {
               mListener.onChecked(checked, mItem);
            });
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Linear scan that is true on the first check whose vaccination id equals the vaccination's
     * id; it runs once per row bind, so its cost grows with the number of checks.
     */
    private boolean isChecked(Vaccination vaccination) {
        if(vaccinationChecks == null) return false;
        for(VaccinationCheck check: vaccinationChecks) {
            if(check.getVaccinationId().equals(vaccination.getId())) return true;
        }
        return false;
    }

    /**
     * Holds the week label and date views, filled in onBindHeaderViewHolder.
     */
    public class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder {
        private TextView titleTextView;
        private TextView totalTextView;

        HeaderViewHolder(View headerView) {
            super(headerView);
            titleTextView = headerView.findViewById(R.id.week_age_text);
            totalTextView = headerView.findViewById(R.id.week_header_date);
        }
    }
}
