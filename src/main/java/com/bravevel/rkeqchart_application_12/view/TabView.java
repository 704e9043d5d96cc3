/*
 * Builds a horizontal strip of equally wide TextView tabs from an array of titles and tracks one
 * selected index. The selection shows through each tab's selected state and a background colour.
 * Taps go through selectTab with notification, while programmatic calls choose whether to notify.
 */
package com.bravevel.rkeqchart_application_12.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of titled tabs, one per title, exactly one of them selected. A tap selects the tab and
 * tells the listener; selectTab tells it only when asked to.
 */
public class TabView extends LinearLayout {
    private static final int COLOR_SELECTED = 0xff3a7bd5;
    private static final int COLOR_NORMAL = 0xff303030;
    private TabSelectedListener listener;
    /**
     * This index is kept across setTitle calls and is not checked against the tab count.
     */
    private int selected = 0;

    public interface TabSelectedListener {
        void onTabSelected(int position);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the tabs with one per title; the selected position is kept.
     */
    public void setTitle(String[] titles) {
        // Old tabs are dropped first, so each call rebuilds the whole row with new click
        // listeners.
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(0xffffffff);
            tab.setPadding(0, 16, 0, 16);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position, true);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the row.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Reapplies the stored selection to the new tabs without calling the listener.
        selectTab(selected, false);
    }

    /**
     * Works before setTitle too (the position is applied when the tabs are made). notify false
     * leaves the listener alone.
     */
    public void selectTab(int position, boolean notify) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            // A position with no tab leaves every tab unselected, yet the position is stored and,
            // with notify, still reported.
            getChildAt(i).setSelected(i == position);
            getChildAt(i).setBackgroundColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
        }
        if (notify && listener != null) {
            listener.onTabSelected(position);
        }
    }

    public void setOnTabSelectedListener(TabSelectedListener listener) {
        this.listener = listener;
    }
}
