// Stand-in for org.zakariya.stickyheaders.SectioningAdapter (StickyHeaders, not served): a
// RecyclerView adapter that lays a sectioned data set out as one flat list of section headers,
// items and footers. Only the members the app calls or overrides are here.
package org.zakariya.stickyheaders;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    /** One row of the flat list: its type, its section and its index inside the section. */
    private static final class Row {
        final int type;
        final int section;
        final int index;

        Row(int type, int section, int index) {
            this.type = type;
            this.section = section;
            this.index = index;
        }
    }

    /** Flat rows built from the sections; null until needed or after any data change. */
    private List<Row> rows;
    /** Adapter position of each section's first row (its header, or its first item). */
    private int[] sectionStarts;

    public SectioningAdapter() {
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                rows = null;
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                rows = null;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                rows = null;
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                rows = null;
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Placeholder a sticky layout keeps where a floating header sits. The StickyHeaderLayoutManager
     * stand-in lays headers out in line, so it asks for none.
     */
    public static class GhostHeaderViewHolder extends ViewHolder {
        public GhostHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract int getNumberOfSections();

    public abstract int getNumberOfItemsInSection(int sectionIndex);

    public boolean doesSectionHaveHeader(int sectionIndex) {
        return false;
    }

    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    public abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType);

    public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType);

    public FooterViewHolder onCreateFooterViewHolder(ViewGroup parent, int footerUserType) {
        throw new IllegalStateException("doesSectionHaveFooter is true but onCreateFooterViewHolder is not overridden");
    }

    public abstract GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent);

    public abstract void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerUserType);

    public abstract void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType);

    public void onBindFooterViewHolder(FooterViewHolder viewHolder, int sectionIndex, int footerUserType) {
    }

    /** The sections' layout has changed as a whole: rebuild the rows and redraw everything. */
    public void notifyAllSectionsDataSetChanged() {
        rows = null;
        notifyDataSetChanged();
    }

    /**
     * Adapter position of the header of the given section (of its first row when it has no
     * header). A section index past the end gives the position after the last row.
     */
    public int getAdapterPositionForSectionHeader(int sectionIndex) {
        buildRows();
        if (sectionIndex < 0) return 0;
        if (sectionIndex >= sectionStarts.length) return rows.size();
        return sectionStarts[sectionIndex];
    }

    private void buildRows() {
        if (rows != null) return;
        List<Row> built = new ArrayList<>();
        int sections = getNumberOfSections();
        int[] starts = new int[sections];
        for (int s = 0; s < sections; s++) {
            starts[s] = built.size();
            if (doesSectionHaveHeader(s)) built.add(new Row(TYPE_HEADER, s, 0));
            int items = getNumberOfItemsInSection(s);
            for (int i = 0; i < items; i++) built.add(new Row(TYPE_ITEM, s, i));
            if (doesSectionHaveFooter(s)) built.add(new Row(TYPE_FOOTER, s, 0));
        }
        sectionStarts = starts;
        rows = built;
    }

    @Override
    public int getItemCount() {
        buildRows();
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        buildRows();
        return rows.get(position).type;
    }

    // The app defines no user view types, so the user type passed on is always 0.
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                return onCreateHeaderViewHolder(parent, 0);
            case TYPE_FOOTER:
                return onCreateFooterViewHolder(parent, 0);
            default:
                return onCreateItemViewHolder(parent, 0);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        buildRows();
        Row row = rows.get(position);
        switch (row.type) {
            case TYPE_HEADER:
                onBindHeaderViewHolder((HeaderViewHolder) holder, row.section, 0);
                break;
            case TYPE_FOOTER:
                onBindFooterViewHolder((FooterViewHolder) holder, row.section, 0);
                break;
            default:
                onBindItemViewHolder((ItemViewHolder) holder, row.section, row.index, 0);
                break;
        }
    }
}
