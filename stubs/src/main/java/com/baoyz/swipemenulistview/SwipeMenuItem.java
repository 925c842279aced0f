package com.baoyz.swipemenulistview;

import android.content.Context;

/**
 * Replacement for SwipeMenuListView's SwipeMenuItem (the library is not served): how one menu
 * button looks.
 */
public class SwipeMenuItem {
    int background, width, titleSize, titleColor;
    String title;

    public SwipeMenuItem(Context context) {
    }

    public void setBackground(int resId) {
        background = resId;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }
}
