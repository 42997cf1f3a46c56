// Stand-in for com.github.mikephil.charting.charts.Chart (MPAndroidChart, not served): a chart
// view that keeps its data, description and legend and, being no renderer, draws a plain
// placeholder: a frame with one line per series (or slice) in that series' colour, and the
// description.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T> extends View {

    private T data;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** The data changed in place: draw it again. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** The placeholder's lines for the current data: their texts and colours. */
    protected abstract void describeData(List<String> texts, List<Integer> colors);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(legend.getTextColor());
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        float lineHeight = paint.getTextSize() * 1.4f;
        float y = lineHeight;
        if (data != null) {
            List<String> texts = new ArrayList<>();
            List<Integer> colors = new ArrayList<>();
            describeData(texts, colors);
            for (int i = 0; i < texts.size(); i++) {
                paint.setColor(colors.get(i));
                canvas.drawText(texts.get(i), lineHeight / 2, y, paint);
                y += lineHeight;
            }
        }
        if (description != null && description.getText() != null) {
            paint.setColor(description.getTextColor());
            float width = paint.measureText(description.getText());
            canvas.drawText(description.getText(), getWidth() - width - lineHeight / 2,
                    getHeight() - lineHeight / 2, paint);
        }
    }
}
