// Stand-in for com.github.mikephil.charting.charts.PieChart (MPAndroidChart, not served): keeps
// its slices; draws the placeholder of Chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private float centerTextRadiusPercent = 100f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenterTextRadiusPercent(float percent) {
        centerTextRadiusPercent = percent;
    }

    /** One line per slice, "label: value", in the slice's colour (colours repeat in turn). */
    @Override
    protected void describeData(List<String> texts, List<Integer> colors) {
        PieDataSet set = getData().getDataSet();
        List<PieEntry> entries = set.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            texts.add(entries.get(i).getLabel() + ": " + entries.get(i).getValue());
            colors.add(set.getColors().get(i % set.getColors().size()));
        }
    }
}
