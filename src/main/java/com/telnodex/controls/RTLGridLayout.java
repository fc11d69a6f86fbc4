package com.telnodex.controls;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid that fills its rows from right to left.
 */
public class RTLGridLayout extends GridLayoutManager {

    public RTLGridLayout(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    protected boolean isLayoutRTL() {
        return true;
    }
}
