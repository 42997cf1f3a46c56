// Stand-in for com.github.mikephil.charting.data.LineData (MPAndroidChart, not served): the lines
// a LineChart shows.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<LineDataSet> dataSets = new ArrayList<>();

    public LineData() {
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public void clearValues() {
        dataSets.clear();
    }

    /** Nothing is derived from the data sets ahead of drawing, so there is nothing to recompute. */
    public void notifyDataChanged() {
    }
}
