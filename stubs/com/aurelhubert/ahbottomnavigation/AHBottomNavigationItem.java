// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem (AHBottomNavigation, not
// served): one tab of the bottom bar, a title and an icon.
package com.aurelhubert.ahbottomnavigation;

import androidx.annotation.DrawableRes;

public class AHBottomNavigationItem {

    private final String title;
    @DrawableRes
    private final int drawableRes;

    public AHBottomNavigationItem(String title, @DrawableRes int resource) {
        this.title = title;
        this.drawableRes = resource;
    }

    public String getTitle() {
        return title;
    }

    @DrawableRes
    public int getDrawableRes() {
        return drawableRes;
    }
}
