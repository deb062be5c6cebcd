// Stand-in for AHBottomNavigation (com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem): one item
// of the bottom navigation, a title and an icon.
package com.aurelhubert.ahbottomnavigation;

import android.graphics.drawable.Drawable;

public class AHBottomNavigationItem {

    private final String title;
    private final Drawable drawable;

    public AHBottomNavigationItem(String title, Drawable resource) {
        this.title = title;
        this.drawable = resource;
    }

    String getTitle() {
        return title;
    }

    Drawable getDrawable() {
        return drawable;
    }
}
