// Stand-in for com.github.mikephil.charting.data.PieData (MPAndroidChart, not served): the one
// data set a PieChart shows.
package com.github.mikephil.charting.data;

public class PieData {

    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
