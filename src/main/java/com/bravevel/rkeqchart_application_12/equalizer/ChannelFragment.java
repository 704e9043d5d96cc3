/*
 * Shows one output channel's gain, delay, phase and router in an inflated row and reports taps on
 * them to a ChannelListener with the channel index set at construction. After onCreateView has
 * bound the views, the owner pushes values in through setGain, setDelay, setPhase and setRouter;
 * these setters only update views and a few fields. Delay is kept as a rounded sample count plus
 * unitMode, which updateDelayDisplay turns into text for both delay views.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.rkeqchart_application_1212.R;

public class ChannelFragment extends Fragment {
    
    private LinearLayout layout;
    private TextView titleText;
    private TextView gainText;
    private TextView delayMsText;
    private TextView delayMmText;
    private TextView routerText;
    private ToggleButton phaseToggle;
    private ImageView line1;
    private ImageView line2;
    private ImageView line3;
    
    private ChannelListener listener;

    /**
     * index chooses the title in track_title and is passed with every listener call; the
     * no-argument constructor leaves it at 0.
     */
    private int index;
    /**
     * Delay rounded to whole samples by setDelay; updateDelayDisplay derives every shown delay
     * value from it.
     */
    private int samples;
    private int unitMode;
    private int routerIndex;

    public ChannelFragment() {
    }

    @SuppressLint("ValidFragment")
	public ChannelFragment(int channelNum) {
        index = channelNum;
    }
    
    /**
     * Matches the clicked view by identity and forwards to listener with this channel's index;
     * both delay texts raise onDelayClick, and the phase report carries the toggle's checked state
     * after the click. setListener must have been called first.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == delayMsText || v == delayMmText){
            	listener.onDelayClick(index);
            } else if (v == gainText) {
            	listener.onGainClick(index);
            } else if (v == phaseToggle) {
            	listener.onPhaseToggled(index, phaseToggle.isChecked());
            } else if (v == routerText) {
            	listener.onRouterClick(index);
            }
        }
    };

    private void updateDelayDisplay() {
        // Undoes the sample rounding: setDelay(1000, 0) gives 48 samples, so delay is 1000.0,
        // shown as 1.000MS and as 1000 * 346 / 10000 = 34.60CM, or 34.6 * 0.3937 = 13.62INCH in
        // mode 2.
        double delay = samples * 1000.0 / 48.0;
        double disMsValue = Math.round(delay) / 1000.0;
        double disMmValue = (Math.round(delay) * 346.0) / 100.0 / 100.0;
        double disInchValue = disMmValue*0.3937;

        if(unitMode == 1){
        	delayMsText.setText(String.format("%.2fCM", disMmValue));
        }else if(unitMode == 2){
        	delayMsText.setText(String.format("%.2fINCH", disInchValue));
        }else{
        	delayMsText.setText(String.format("%.3fMS", disMsValue));
        }

        // The second delay view shows the CM figure whatever unitMode is.
        delayMmText.setText(String.format("%.2fCM", disMmValue));
    }
    
    private void bindViews(View v) {
        layout = (LinearLayout)v.findViewById(R.id.layout_general_ch);
        titleText = (TextView)v.findViewById(R.id.tv_general_ch_label);
        // index must lie within track_title, since it indexes that array directly.
        titleText.setText(getResources().getStringArray(R.array.track_title)[index]);
        gainText = (TextView)v.findViewById(R.id.tv_gain);
        gainText.setOnClickListener(clickListener);
        delayMsText = (TextView)v.findViewById(R.id.tv_delay_ms);
        delayMsText.setOnClickListener(clickListener);
        delayMmText = (TextView)v.findViewById(R.id.tv_delay_mm);
        delayMmText.setOnClickListener(clickListener);
        routerText = (TextView)v.findViewById(R.id.tv_router);
        routerText.setOnClickListener(clickListener);
        phaseToggle = (ToggleButton)v.findViewById(R.id.btn_phase);
        phaseToggle.setOnClickListener(clickListener);
        line1 = (ImageView)v.findViewById(R.id.iv_line_1);
        line2 = (ImageView)v.findViewById(R.id.iv_line_2);
        line3 = (ImageView)v.findViewById(R.id.iv_line_3);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_general_ch, container, false);
        
        bindViews(v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * @param listener the listener notified of clicks on the channel views
     */
    public void setListener(ChannelListener listener) {
    	this.listener = listener;
    }

    /**
     * Set the channel views selected or not.
     */
    public void setViewsSelected(boolean isSelected) {
    	layout.setSelected(isSelected);
    	titleText.setSelected(isSelected);
    	gainText.setSelected(isSelected);
    	delayMsText.setSelected(isSelected);
    	delayMmText.setSelected(isSelected);
    	phaseToggle.setSelected(isSelected);
    	line1.setSelected(isSelected);
        line2.setSelected(isSelected);
        line3.setSelected(isSelected);
	}

	/**
     * Set the delay of each channel to the view in light of the display unit
     * @param value the delay time
     * @param mode the mode : 1 (cm), 2 (inch), otherwise ms
     */
    public void setDelay(int value, int mode) {
        // Quantises value to steps of 1000 / 48, about 20.83: 30 becomes 1 sample and shows
        // 0.021MS, while 10 rounds to 0 samples and shows 0.000MS.
        samples = (int) Math.round(value * 48.0 / 1000);
        unitMode = mode;
        updateDelayDisplay();
    }

    /**
     * Set the phase status of each channel to the view.
     * @param isReverse
     */
    public void setPhase(boolean isReverse) {
    	phaseToggle.setChecked(isReverse);
    }

    /**
     * Set the gain of each channel to the view.
     * @param v
     */
    public void setGain(int v) {
        gainText.setText(String.format("%d", v));
    }

    /**
     * Set the router of each channel to the view; an out-of-range index falls back to 0.
     * @param index
     */
    public void setRouter(int index) {
    	if (index < getResources().getTextArray(R.array.ch_router_item).length) {
    		routerIndex = index;
    	} else {
    		routerIndex = 0;
    	}
    	routerText.setText(getResources().getTextArray(R.array.ch_router_item)[routerIndex]);
    }

    @Override
    public void onDestroy(){
    	this.listener = null;
    	super.onDestroy();
    }

	public void setRouterEnabled(boolean isEnable) {
		// A disabled view gets no clicks, so onRouterClick stops until the router is enabled
		// again.
		routerText.setEnabled(isEnable);
		
	}
}
