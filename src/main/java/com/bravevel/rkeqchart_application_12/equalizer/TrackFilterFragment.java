package com.bravevel.rkeqchart_application_12.equalizer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;

/**
 * Shows one filter's frequency, type and rate, and forwards taps on them to a FilterListener along
 * with this filter's index.
 */
public class TrackFilterFragment extends Fragment {
    
    private int index;
    private FilterListener listener;
    
    private LinearLayout trackLayout;
    private TextView titleText;
    private TextView freqText;
    private ImageView lineFreq;
    private Button typeButton;
    private Button rateButton;
    
    private int freq;
    private int type;
    private int rate;

    /**
     * Leaves index at 0, so the title and the frequency format are those of the first filter.
     */
    public TrackFilterFragment() {
    }

    /**
     * Creates the fragment for the filter at the given index.
     *
     * @param filterIndex the filter index
     */
    @SuppressLint("ValidFragment")
	public TrackFilterFragment(int filterIndex) {
    	this.index = filterIndex;
    }
    
    /**
     * Every click goes through listener, so setListener must be called before the views can be
     * tapped. onDestroy() sets it back to null.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == freqText){
            	listener.onFreqClick(index);
            } else if (v == typeButton) {
            	listener.onTypeClick(index);
            } else if (v == rateButton) {
            	listener.onRateClick(index);
            }
        }
    };

    private void bindViews(View v) {
        trackLayout = (LinearLayout)v.findViewById(R.id.layout_track_filter);
        titleText = (TextView)v.findViewById(R.id.tv_title);
        // index selects the title from filter_title, so it must be below that array's length.
        titleText.setText(getResources().getStringArray(R.array.filter_title)[index]);
        freqText = (TextView)v.findViewById(R.id.tv_param_freq);
        freqText.setOnClickListener(clickListener);
        typeButton = (Button)v.findViewById(R.id.btn_param_type);
        typeButton.setOnClickListener(clickListener);
        rateButton = (Button)v.findViewById(R.id.btn_param_rate);
        rateButton.setOnClickListener(clickListener);
        lineFreq = (ImageView)v.findViewById(R.id.iv_param_line_freq);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_eqsetup_filter, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * @param listener the listener notified of clicks on the parameters
     */
    public void setListener(FilterListener listener) {
    	this.listener = listener;
    }

    /**
     * Set the layout selected or not.
     * @param value to the layout selected
     */
    public void setTrackSelected(boolean value){
    	// Needs the views bound by onCreateView(...); before that trackLayout and the other view fields are
    	// null.
    	trackLayout.setSelected(value);
    }

    /**
     * Get the freq data of the current filter
     * @return the freq of the current filter
     */
    public int getFreq(){
    	return freq;
    }

    /**
     * Mark the frequency as active or not.
     * @param active
     */
    public void setFreqActive(boolean active) {
    	// INVISIBLE rather than GONE keeps the underline's space, so the row does not shift when
    	// the state changes.
    	if(active) {
    		freqText.setSelected(true);
            lineFreq.setVisibility(View.INVISIBLE);
    	} else {
    		freqText.setSelected(false);
    		lineFreq.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Get the type of the current filter
     * @return the type of the current filter
     */
    public int getType(){
    	return type;
    }

    /**
     * Set the frequency to the view.
     * @param freq the frequency
     */
    public void setFreq(int freq) {
    	// The raw value is kept for getFreq; only the text is converted.
    	this.freq = freq;
    	double disFreq = DspValueCodec.decodeFreq(freq);
        // Index 1 pins values at or below 20 to "20.0Hz", and index 0 pins values of 20000 and
        // above to "20.0kHz". Any other index leaves the text unchanged. For example, 350.7 shows
        // "350Hz" because it is truncated, 2500 shows "2.50kHz" and 15000 shows "15.0kHz".
        if (index == 1) {
            if (disFreq <= 20) {
                freqText.setText(String.format("20.0Hz"));
            } else if (disFreq < 100 ) {
                freqText.setText(String.format("%.1fHz", disFreq));
            } else if (disFreq < 1000){
            	freqText.setText(String.format("%dHz", (int)disFreq));
            } else if (disFreq < 10000){
            	freqText.setText(String.format("%.2fkHz", (disFreq / 1000)));
            } else {
            	freqText.setText(String.format("%.1fkHz", (disFreq / 1000)));
            }
        } else if(index == 0){
            if (disFreq >= 20000) {
                freqText.setText(String.format("20.0kHz"));
            } else if (disFreq < 100 ){
            	freqText.setText(String.format("%.1fHz", disFreq));
            } else if (disFreq < 1000){
            	freqText.setText(String.format("%dHz", (int)disFreq));
            } else if (disFreq < 10000){
            	freqText.setText(String.format("%.2fkHz", (disFreq / 1000)));
            } else {
            	freqText.setText(String.format("%.1fkHz", (disFreq / 1000)));
        	}
        }
    }

    /**
     * Get the rate of the current filter.
     * @return the rate of the current filter
     */
    public int getRate(){
    	return rate;
    }

    /**
     * Set the type of the current filter and the button text to the view by {@code code}.
     * An unknown code falls back to the first entry.
     * @param code
     */
    public void setTypeByCode(int code) {
        int i;

        // If a code appears twice in the table, the first match wins.
        for (i = 0; i < DspValueCodec.LOW_FILTER_CODES.length; i++) {
            if (code == DspValueCodec.LOW_FILTER_CODES[i]){
                break;
            }
        }
        // No match leaves i equal to the length, so it is reset and an unknown code reads as
        // position 0.
        if (i == DspValueCodec.LOW_FILTER_CODES.length) {
        	i = 0;
        }
        
        // The table position splits into groups of nine: type is the group and rate is the offset
        // within it. For example, position 13 gives type 1, rate 4.
        if (i >= 0 && i < 9){
        	type = 0;
        	i = i - 0;
        } else if (i >= 9 && i < 18) {
        	type = 1;
        	i = i - 9;
        } else {
        	type = 2;
        	i = i - 18;
        }
        typeButton.setText(getResources().getStringArray(R.array.filter_type)[type]);
        rate = i;
        rateButton.setText(getResources().getStringArray(R.array.filter_rate)[rate]);
    }

    /**
     * Set the type of the current filter and the button text to the view by {@code value}.
     * An unknown value falls back to the first entry.
     * @param value
     */
    public void setTypeByHighCode(int value) {
        // Same mapping as setTypeByCode, but looked up in HIGH_FILTER_CODES.
        int i;
        for (i = 0; i < DspValueCodec.HIGH_FILTER_CODES.length; i++) {
            if (value == DspValueCodec.HIGH_FILTER_CODES[i]){
                break;
            }
        }
        if (i == DspValueCodec.HIGH_FILTER_CODES.length) {
        	i = 0;
        }
        if (i >= 0 && i < 9){
        	type = 0;
        	i = i - 0;
        } else if (i >= 9 && i < 18) {
        	type = 1;
        	i = i - 9;
        } else {
        	type = 2;
        	i = i - 18;
        }
        typeButton.setText(getResources().getStringArray(R.array.filter_type)[type]);
        rate = i;
        rateButton.setText(getResources().getStringArray(R.array.filter_rate)[rate]);
    }

    @Override
    public void onDestroy(){
    	this.listener = null;
    	super.onDestroy();
    }
}
