// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigation (AHBottomNavigation, not
// served): a bottom bar of tappable tabs, each an icon over a title. The current tab is drawn in
// the accent colour, the others in grey; a tap selects the tab and tells the listener. Only the
// members the app calls are here.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

    public interface OnTabSelectedListener {
        /**
         * @param position    the tapped tab
         * @param wasSelected whether it was already the current tab
         * @return true to make it the current tab
         */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private static final int INACTIVE_COLOR = Color.parseColor("#747474");

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<TextView> tabs = new ArrayList<>();
    private int currentItem = 0;
    private int defaultBackgroundColor = Color.WHITE;
    private int accentColor = Color.BLACK;
    private float titleActiveTextSize = 14f;
    private float titleInactiveTextSize = 12f;
    private OnTabSelectedListener tabSelectedListener;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(defaultBackgroundColor);
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        final int position = tabs.size();
        TextView tab = new TextView(getContext());
        tab.setText(item.getTitle());
        tab.setGravity(Gravity.CENTER);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics()));
        tab.setPadding(padding, padding, padding, padding);
        tab.setCompoundDrawablePadding(padding / 2);
        Drawable icon = ContextCompat.getDrawable(getContext(), item.getDrawableRes());
        if (icon != null) {
            icon = DrawableCompat.wrap(icon.mutate());
            tab.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
        tab.setOnClickListener(v -> onTabTapped(position));
        tabs.add(tab);
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        refresh();
    }

    private void onTabTapped(int position) {
        boolean wasSelected = position == currentItem;
        if (tabSelectedListener == null || tabSelectedListener.onTabSelected(position, wasSelected)) {
            currentItem = position;
            refresh();
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Makes the tab at position the current one, without telling the listener. */
    public void setCurrentItem(int position) {
        // Unlike AHBottomNavigation, whose one-argument setCurrentItem goes through the
        // tab-selected listener and can be refused by it, this stub sets the current tab directly.
        currentItem = position;
        refresh();
    }

    public void setTitleTextSizeInSp(float activeSize, float inactiveSize) {
        titleActiveTextSize = activeSize;
        titleInactiveTextSize = inactiveSize;
        refresh();
    }

    public int getDefaultBackgroundColor() {
        return defaultBackgroundColor;
    }

    public void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
        setBackgroundColor(color);
    }

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int color) {
        accentColor = color;
        refresh();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        tabSelectedListener = listener;
    }

    private void refresh() {
        for (int i = 0; i < tabs.size(); i++) {
            TextView tab = tabs.get(i);
            boolean active = i == currentItem;
            int color = active ? accentColor : INACTIVE_COLOR;
            tab.setTextColor(color);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, active ? titleActiveTextSize : titleInactiveTextSize);
            tab.setSelected(active);
            Drawable icon = tab.getCompoundDrawables()[1];
            if (icon != null) {
                DrawableCompat.setTintList(icon, ColorStateList.valueOf(color));
            }
        }
    }
}
