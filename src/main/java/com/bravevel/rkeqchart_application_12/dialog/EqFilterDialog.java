/*
 * Stores items in an index-ordered map and, on every change, flattens them into the list that
 * backs the ArrayAdapter, then notifies the adapter. Items take effect only when added from
 * onFillItems during onCreateView; anything added before the dialog is shown is discarded there,
 * while the title persists. The adapter's isEnabled keeps disabled items and headers from being
 * tapped.
 */
package com.bravevel.rkeqchart_application_12.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_1212.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A titled list picker. Each time it builds its content it clears its items and calls
 * listener.onFillItems(), which sets the title and the items by index. A section item shows its
 * section title as a header row before it; disabled items are greyed and cannot be tapped. A tap
 * reports the item's index with onItemSelected; the caller dismisses the dialog.
 */
public class EqFilterDialog extends DialogFragment {

    /** One list row; item is -1 for a section header. */
    private static class Row {
        final String text;
        final int item;
        final boolean enabled;

        Row(String text, int item, boolean enabled) {
            this.text = text;
            this.item = item;
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows each row's toString, so this is the displayed text.
            return text;
        }
    }

    private EqFilterListener listener;
    private String title = "";
    /** Items by index; a section item is preceded by its header row. */
    private final Map<Integer, Row[]> items = new TreeMap<>();
    /**
     * The same list backs rowAdapter, so update edits it in place and only needs
     * notifyDataSetChanged.
     */
    private final List<Row> rows = new ArrayList<>();
    private TextView titleText;
    private ArrayAdapter<Row> rowAdapter;

    public void setListener(EqFilterListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
        update();
    }

    public void setItem(int index, String text) {
        addItem(index, text, true);
    }

    public void addItem(int index, String text, boolean enabled) {
        items.put(index, new Row[] {new Row(text, index, enabled)});
        update();
    }

    public void addSectionItem(int index, String text, String sectionTitle, boolean enabled) {
        items.put(index, new Row[] {new Row(sectionTitle, -1, false), new Row(text, index, enabled)});
        update();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_eq_filter, container, false);
        titleText = (TextView) view.findViewById(R.id.dlg_title);
        rowAdapter = new ArrayAdapter<Row>(inflater.getContext(), android.R.layout.simple_list_item_1, rows) {
            @Override
            public boolean areAllItemsEnabled() {
                // Returning false makes the ListView ask isEnabled for each position.
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return getItem(position).enabled;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                boolean header = getItem(position).item < 0;
                row.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
                // Headers are drawn enabled and bold even though isEnabled still blocks taps on
                // them; disabled items are drawn greyed.
                row.setEnabled(header || getItem(position).enabled);
                return row;
            }
        };
        ListView list = (ListView) view.findViewById(R.id.dlg_list);
        list.setAdapter(rowAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Row row = rows.get(position);
                // Header rows carry enabled false, so they never report.
                if (row.enabled && listener != null) listener.onItemSelected(row.item);
            }
        });
        // Clears before filling, so each view creation starts from what onFillItems adds now.
        items.clear();
        if (listener != null) listener.onFillItems();
        update();
        return view;
    }

    /** Shows the title and rebuilds the rows, once the view exists. */
    private void update() {
        // Before onCreateView there is no adapter; changes stay in the fields until the view is
        // built.
        if (rowAdapter == null) return;
        titleText.setText(title);
        rows.clear();
        for (Row[] entry : items.values()) {
            for (Row row : entry) rows.add(row);
        }
        rowAdapter.notifyDataSetChanged();
    }
}
