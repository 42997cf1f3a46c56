// Stand-in for com.github.mikephil.charting.components.ComponentBase (MPAndroidChart, not served):
// the text colour shared by a chart's legend, description and axes.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private int textColor = Color.BLACK;

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
