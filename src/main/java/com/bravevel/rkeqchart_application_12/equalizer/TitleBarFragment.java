/*
 * Title bar with a back button, a device-connect toggle and an input button, all reporting through
 * one TitleBarListener as type codes 0, 1 and 2. The owner sets the listener and drives the bar
 * through setters for connection state, input label and visibility. These setters touch views
 * bound in onCreateView, so they need that view to exist first.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.rkeqchart_application_1212.R;

public class TitleBarFragment extends android.app.Fragment {

    private LinearLayout layoutRoot;
    private TextView titleText;
    private Button backButton;
    private Button inputButton;

    private ToggleButton devConnectToggle;

    /**
     * Set by the owner and cleared in onDestroy; the click handler calls it without a null check.
     */
    private TitleBarListener listener;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Type 0 is back, 1 is the connect toggle with its new checked state (ToggleButton
            // flips before onClick), 2 is the input button; the boolean is false for both buttons.
            if (v == backButton) {
                listener.onTitleBarClick(0, false);
            } else if (v == devConnectToggle) {
                listener.onTitleBarClick(1, devConnectToggle.isChecked());
            } else if (v == inputButton) {
                listener.onTitleBarClick(2, false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_title_bar, container, false);
        layoutRoot = (LinearLayout) layout.findViewById(R.id.layout_self);
        titleText = (TextView) layout.findViewById(R.id.tv_titlebar);
        backButton = (Button) layout.findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        inputButton = (Button) layout.findViewById(R.id.btn_input);
        inputButton.setOnClickListener(clickListener);
        devConnectToggle = (ToggleButton) layout.findViewById(R.id.btn_dev_connect);
        devConnectToggle.setOnClickListener(clickListener);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setListener(TitleBarListener listener) {
        this.listener = listener;
    }

    public void setInputButtonVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so the hidden button also gives up its space in the bar.
        if (isVisible) {
            inputButton.setVisibility(View.VISIBLE);
        } else {
            inputButton.setVisibility(View.GONE);
        }
    }

    /** Home mode (the main page) shows the input button; the other pages hide it. */
    public void setHomeMode(boolean home) {
        setInputButtonVisible(home);
    }

    public void setConnected(boolean connected) {
        // setChecked does not go through onClick, so showing the connection state here reports no
        // click to the listener.
        devConnectToggle.setChecked(connected);
    }

    public void setInputText(int source) {
        // source is a 1-based index into input_item: source 1 shows the first entry, while 0 or
        // below leaves the label unchanged.
        if (source > 0) {
            inputButton.setText(getResources().getTextArray(R.array.input_item)[source - 1]);
        }
    }

    @Override
    public void onDestroy() {
        listener = null;
        super.onDestroy();
    }

    public void setRootVisible(boolean isVisible) {
        // Shows or hides the whole bar; when hidden, GONE also removes it from the layout.
        if (isVisible) {
            layoutRoot.setVisibility(View.VISIBLE);
        } else {
            layoutRoot.setVisibility(View.GONE);
        }
    }

}
