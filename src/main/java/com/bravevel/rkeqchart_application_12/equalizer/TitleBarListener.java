/*
 * Callback for title bar clicks: type 0 back, 1 connect toggle with its checked state, 2 input.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

public interface TitleBarListener {
    public void onTitleBarClick(int type, boolean checked);
}
