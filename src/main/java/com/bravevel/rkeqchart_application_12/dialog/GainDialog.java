/*
 * Keeps mode, title, gain and delay in fields that both setters and user input change, and update
 * pushes them into the views whenever those exist. User moves come through change, which stores
 * the new position, refreshes the views and reports it. The seek listener ignores update's own
 * setProgress calls because fromUser is then false, so the setters never trigger reports.
 */
package com.bravevel.rkeqchart_application_12.dialog;

import android.os.Bundle;
import android.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_1212.R;

/**
 * Edits one channel's gain (mode 0) or delay (mode 1) with a seek bar and -/+ buttons; every change
 * goes out at once through the GainListener. Gain is the display gain 0..60 (GeneralFragment adds
 * the +40 offset). Delay is the raw register value in microseconds, moved in whole samples at
 * 48 kHz as ChannelFragment shows it, up to 20 ms. Values set before the view exists are kept; OK
 * closes the dialog.
 */
public class GainDialog extends DialogFragment {

    private static final int MAX_GAIN = 60;
    /**
     * 20 ms at 48 samples per millisecond.
     */
    private static final int MAX_DELAY_SAMPLES = 960;

    private GainListener listener;
    private int mode;
    private String title = "";
    private int gain;
    /** Delay in samples at 48 kHz. */
    private int delaySamples;
    private TextView titleText;
    private TextView valueText;
    private SeekBar seekBar;

    public void setListener(GainListener listener) {
        this.listener = listener;
    }

    /** 0 = gain, 1 = delay. */
    public void setMode(int mode) {
        this.mode = mode;
        update();
    }

    public void setTitle(String title) {
        this.title = title;
        update();
    }

    public void setGain(int gain) {
        this.gain = gain;
        update();
    }

    /** @param delay the raw delay in microseconds */
    public void setDelay(int delay) {
        // Rounded to the nearest sample: 1000 us gives 48 samples, 30 us gives round(1.44) = 1.
        delaySamples = (int) Math.round(delay * 48.0 / 1000);
        update();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_gain, container, false);
        titleText = (TextView) view.findViewById(R.id.dlg_title);
        valueText = (TextView) view.findViewById(R.id.dlg_value);
        seekBar = (SeekBar) view.findViewById(R.id.dlg_seek);
        // The dialog is shown again after a dismiss; the position comes from the fields, not from
        // the view state saved at the dismiss.
        seekBar.setSaveEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) change(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        view.findViewById(R.id.dlg_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounds checks keep the buttons inside 0..max; change itself does not clamp.
                if (seekBar.getProgress() > 0) change(seekBar.getProgress() - 1);
            }
        });
        view.findViewById(R.id.dlg_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seekBar.getProgress() < seekBar.getMax()) change(seekBar.getProgress() + 1);
            }
        });
        view.findViewById(R.id.dlg_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        update();
        return view;
    }

    /** Takes a new seek position from the user and reports it. */
    private void change(int progress) {
        if (mode == 0) {
            gain = progress;
        } else {
            delaySamples = progress;
        }
        // update runs before the listener, so the views already show the new value when it is
        // reported.
        update();
        if (listener == null) return;
        if (mode == 0) {
            listener.onGainChanged(gain);
        } else {
            listener.onDelayChanged(delay());
        }
    }

    /** The delay in microseconds. */
    private int delay() {
        // One sample is about 20.83 us, so 1 sample reports round(20.83) = 21 us and 48 samples
        // 1000 us.
        return (int) Math.round(delaySamples * 1000.0 / 48);
    }

    private void update() {
        // Before onCreateView the fields just hold the values; onCreateView calls update once the
        // views exist.
        if (seekBar == null) return;
        titleText.setText(title);
        // Max is set before progress because setProgress clamps to the current max; otherwise a
        // delay of 500 samples would be cut to 60 after gain mode.
        seekBar.setMax(mode == 0 ? MAX_GAIN : MAX_DELAY_SAMPLES);
        seekBar.setProgress(mode == 0 ? gain : delaySamples);
        // The delay goes to the format string in milliseconds, e.g. 1000 us as 1.0.
        valueText.setText(mode == 0 ? String.valueOf(gain) : valueText.getResources().getString(
                R.string.dialog_delay_value, delay() / 1000.0));
    }
}
