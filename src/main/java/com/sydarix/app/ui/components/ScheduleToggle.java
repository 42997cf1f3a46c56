/*
 * Declares a button type that adds no behaviour to the AppCompat button it extends.
 */
package com.sydarix.app.ui.components;

import android.content.Context;
import android.util.AttributeSet;

public class ScheduleToggle extends androidx.appcompat.widget.AppCompatButton {
    public ScheduleToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
