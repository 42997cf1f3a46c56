// Stand-in for org.zakariya.stickyheaders.StickyHeaderLayoutManager (StickyHeaders, not served):
// a vertical list layout for a SectioningAdapter. Section headers scroll in line with their items
// instead of sticking to the top; the app only creates it and hands it to a RecyclerView.
package org.zakariya.stickyheaders;

import androidx.recyclerview.widget.LinearLayoutManager;

public class StickyHeaderLayoutManager extends LinearLayoutManager {

    public StickyHeaderLayoutManager() {
        // LinearLayoutManager keeps no reference to the context it is given.
        super(null, VERTICAL, false);
    }
}
