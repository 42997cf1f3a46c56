// Stand-in for com.github.mikephil.charting.charts.LineChart (MPAndroidChart, not served): keeps
// its lines and its three axes (with their formatters); draws the placeholder of Chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends Chart<LineData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** One line per series: its label and its number of points. */
    @Override
    protected void describeData(List<String> texts, List<Integer> colors) {
        for (LineDataSet set : getData().getDataSets()) {
            texts.add(set.getLabel() + ": " + set.getEntries().size() + " points");
            colors.add(set.getColor());
        }
    }
}
