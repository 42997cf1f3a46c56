// Stand-in for com.github.mikephil.charting.data.LineDataSet (MPAndroidChart, not served): one
// line's points and how the line is drawn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

/**
 * Mode has only LINEAR, unlike the library's stepped and Bézier modes; the drawing settings and
 * dash pattern are stored but never used.
 */
public class LineDataSet extends DataSet<Entry> {

    public enum Mode { LINEAR }

    private Mode mode = Mode.LINEAR;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private int circleColor;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private float[] dash;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
        circleColor = getColor();
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    /** Keeps the dash pattern: dashes of lineLength, spaceLength apart, starting at phase. */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new float[]{lineLength, spaceLength, phase};
    }
}
