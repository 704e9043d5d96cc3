/*
 * Pairs a rotary knob with a progress bar and a number, keeping all three on one integer value
 * from 0 to maxValue. An angle from the knob goes through angleToValue, then updates the bar and
 * text and goes to the KnobListener; setValue goes the other way through valueToAngle to place the
 * knob. The angle range is read from the knob in onCreateView, so both mappings and setValue need
 * the view to exist.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.util.AppLog;
import com.bravevel.rkeqchart_application_12.view.ProgressBarView;

import pro.usura.usuraknob.KnobView;
import pro.usura.usuraknob.a_2;

public class KnobFragment extends Fragment {

    private KnobView knob;
    private TextView valueText;
    private ProgressBarView progressBar;
    private KnobListener listener;

    private int value = 0;
    private int maxValue = 66;
    private float minAngle;
    private float maxAngle;
    private float currentAngle;

    public KnobFragment() {
        // Required empty public constructor
    }

    /**
     * Each angle this handler receives is converted, shown and forwarded to listener, which must
     * be set beforehand.
     */
    private a_2 knobListener = new a_2() {
        @Override
        public void a(float angle) {
            AppLog.debug("KnobFragment", "angle: "+angle);
            value = angleToValue(angle);
            progressBar.setProgress(value);
            valueText.setText(String.format("%d", value));
            listener.onKnobChanged(value);
        }
    };
    
    // Maps a knob angle linearly onto 0..maxValue.
    private int angleToValue(float angle) {
    	// With an angle range of 0 to 300 and maxValue 66, angle 155 gives 155 / 300 * 66 = 34.1,
    	// truncated to 34.
    	return (int)(((angle - minAngle) / (maxAngle - minAngle)) * maxValue);
    }

    /**
     * Inverse of angleToValue without rounding: on that range 34 maps back to about 154.5.
     */
    private float valueToAngle(int value) {
    	return ((float)value / maxValue) * (maxAngle - minAngle) + minAngle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_knob, container, false);
        valueText = (TextView)v.findViewById(R.id.tv_knob_value);
        knob = (KnobView)v.findViewById(R.id.knob);
        knob.setListener(knobListener);
        progressBar = (ProgressBarView)v.findViewById(R.id.progressbar_view);
        progressBar.setMax(maxValue);
        progressBar.setProgress(value);

        // Read before valueToAngle, which would otherwise work with min and max angles of 0.
        minAngle = knob.getMinAngle();
        maxAngle = knob.getMaxAngle();
        currentAngle = valueToAngle(value);
        knob.setCurrentAngle(currentAngle);
        valueText.setText(String.format("%d", value));
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setListener(KnobListener listener) {
        this.listener = listener;
    }

    /**
     * Needs the views created by onCreateView(...).
     */
    public void setValue(int value) {
        this.value = value;
        progressBar.setProgress(this.value);
        valueText.setText(String.format("%d", value));
        currentAngle = valueToAngle(this.value);
        knob.setCurrentAngle(currentAngle);
        knob.invalidate();
    }

    public void setMaxValue(int maxValue) {
        // Changes later mappings but does not move the knob; a following setValue places it on the
        // new scale.
        this.maxValue = maxValue;
        progressBar.setMax(this.maxValue);
    }

    @Override
    public void onDestroy(){
        this.listener = null;
        super.onDestroy();
    }
}
