package com.bravevel.rkeqchart_application_12.dialog;

/**
 * Fills an EqFilterDialog while it builds and receives the item tapped.
 */
public interface EqFilterListener {
    /** Called while the dialog builds its content; set the title and items here. */
    void onFillItems();

    /** The index the tapped item was added with (section headers do not count). */
    void onItemSelected(int index);
}
