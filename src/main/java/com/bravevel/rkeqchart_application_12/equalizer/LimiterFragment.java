/*
 * Shows a limiter's range, reply time and release time in one inflated row and reports taps on
 * each to a LimiterListener. After onCreateView binds the views, the owner pushes raw values in
 * through setRange, setReplyTime and setReleaseTime, which store them and show them decoded
 * through DspValueCodec or looked up in a string array. setRangeActive and setReplyTimeActive mark
 * which parameter is being edited, and getRange and getReplyTime return the stored raw values.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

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

public class LimiterFragment extends Fragment {

    private LinearLayout layout;
    private TextView titleText;
    
    private TextView rangeText;
    private TextView replyTimeText;
    private Button releaseButton;
    
    private ImageView rangeLine;
    private ImageView replyLine;
    
    private LimiterListener listener;
    
    /**
     * Raw values as last passed to the setters, not the decoded figures shown.
     */
    private int range;
    private int replyTime;
    /**
     * releaseIndex indexes limiter_releasetime and must lie within it.
     */
    private int releaseIndex;
    
    /**
     * Every click goes through listener, so setListener must come first. onDestroy() clears it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rangeText){
            	listener.onRangeClick();
            } else if (v == replyTimeText) {
            	listener.onReplyTimeClick();
            } else if (v == releaseButton) {
            	listener.onReleaseClick();
            }
        }
    };

    private void bindViews(View v) {
        layout = (LinearLayout)v.findViewById(R.id.layout_track_limiter);
        titleText = (TextView)v.findViewById(R.id.tv_title);
        // The title is the fixed limiter release-time string for every instance.
        titleText.setText(getResources().getString(R.string.spin_limiter_releasetime_title));
        rangeText = (TextView)v.findViewById(R.id.tv_param_range);
        rangeText.setOnClickListener(clickListener);
        replyTimeText = (TextView)v.findViewById(R.id.tv_param_reply_time);
        replyTimeText.setOnClickListener(clickListener);
        releaseButton = (Button)v.findViewById(R.id.btn_param_release_time);
        releaseButton.setOnClickListener(clickListener);
        rangeLine = (ImageView)v.findViewById(R.id.iv_param_line_range);
        replyLine = (ImageView)v.findViewById(R.id.iv_param_line_reply_time);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_eqsetup_limiter, container, false);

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
    public void setListener(LimiterListener listener) {
    	this.listener = listener;
    }
    
    /**
     * Like the other setters here, this needs the views bound by onCreateView(...); before that the fields
     * are null.
     */
    public void setLayoutSelected(boolean select) {
    	layout.setSelected(select);
    }

    /**
     * Get the range of the limiter
     * @return the range of the limiter
     */
    public int getRange(){
    	return range;
    }

    public void setRangeActive(boolean active) {
    	// An active parameter is selected and its underline hidden; an inactive one shows the
    	// underline again.
    	if(active) {
    		rangeText.setSelected(true);
            rangeLine.setVisibility(View.INVISIBLE);
    	} else {
    		rangeText.setSelected(false);
            rangeLine.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Get the reply time of the limiter
     * @return the reply time of the limiter
     */
    public int getReplyTime(){
    	return replyTime;
    }

    public void setRange(int r) {
    	this.range = r;
        // The stored raw value goes through decodeGain and is printed with one decimal and a dB
        // suffix.
        rangeText.setText(String.format("%.1fdB", DspValueCodec.decodeGain(range)));
    }

    public void setReplyTime(int time) {
    	// Caps the stored value at 100, so 150 is kept and shown as 100; values below 100,
    	// negatives included, pass unchanged.
    	this.replyTime = time > 100 ? 100 : time;
        replyTimeText.setText(String.format("%.1fms", DspValueCodec.decodeTime(replyTime)));
    }

    public void setReleaseTime(int time) {
    	this.releaseIndex = time;
        releaseButton.setText(getResources().getStringArray(R.array.limiter_releasetime)[releaseIndex]);
    }

    @Override
    public void onDestroy(){
    	// Dropping the listener on destroy releases the owner that setListener registered.
    	this.listener = null;
    	super.onDestroy();
    }

	/**
	 * Same pattern as setRangeActive, for the reply-time view and its line.
	 */
	public void setReplyTimeActive(boolean active) {
		if(active) {
    		replyTimeText.setSelected(true);
            replyLine.setVisibility(View.INVISIBLE);
    	} else {
    		replyTimeText.setSelected(false);
            replyLine.setVisibility(View.VISIBLE);
    	}
		
	}
}
