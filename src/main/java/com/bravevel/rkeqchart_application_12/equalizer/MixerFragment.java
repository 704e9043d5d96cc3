/*
 * Mixer screen: for one selected output it shows a level slider and an on/off toggle for each
 * input feeding it, reading and writing device registers. setMixerType must run after the view
 * exists and after setBtService, because it touches the layouts and loads every row from
 * btService. It sets the input count, hides the mixer when the type is not in INPUT_CODES, and
 * refreshes the radios and rows. Each register holds an on/off flag in bit 0 and a 0 to 100 level
 * times 256. Slider moves and label taps rebuild that word and send it through MixerListener.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.config.DspAddresses;
import com.bravevel.rkeqchart_application_12.config.EqConstants;
import com.bravevel.rkeqchart_application_12.service.BTService;

public class MixerFragment extends Fragment {

	private TextView msgText;
	private LinearLayout mixerInAllLayout;
	private LinearLayout mixerOutAllLayout;

	private RadioButton[] outRadios;
	private LinearLayout[] inLayouts;
	private LinearLayout[] inLabelLayouts;
	private ImageView[] mixerInIcons;
	private TextView[] mixerInLabels;
	private TextView[] mixerInValues;
	private SeekBar[] mixerInSeekBars;

	// Listener
	private MixerListener mixerListener;

	// BT Service
	private BTService btService;

	/**
	 * selectedOut is a 0-based index into outRadios. mixerType picks the address table and the
	 * labels. inCount is 10 for type 3, 4 for type 4 and 2 for any other type.
	 */
	private int selectedOut = 0;
	private int mixerType;
	private int inCount;

	private static final int[] rdOutIds = { R.id.rd_mixer_out1,
			R.id.rd_mixer_out2, R.id.rd_mixer_out3, R.id.rd_mixer_out4,
			R.id.rd_mixer_out5, R.id.rd_mixer_out6, R.id.rd_mixer_out7,
			R.id.rd_mixer_out8, R.id.rd_mixer_out9, R.id.rd_mixer_out10,
			R.id.rd_mixer_out11, R.id.rd_mixer_out12 };

	private static final int[] mixerInLayoutIds = { R.id.layout_mixer_in1,
			R.id.layout_mixer_in2, R.id.layout_mixer_in3, R.id.layout_mixer_in4,
			R.id.layout_mixer_in5, R.id.layout_mixer_in6, R.id.layout_mixer_in7,
			R.id.layout_mixer_in8, R.id.layout_mixer_in9, R.id.layout_mixer_in10 };

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Choosing an output checks the radios by hand and reloads every row from that
			// output's registers.
			for (int i = 0; i < outRadios.length; i++) {
				if(v == outRadios[i]) {
					selectedOut = i;
					updateOutRadios();
					updateInputLabels();
				}
			}

			// Tapping a row's label area flips bit 0 and keeps the level bits as read. The current
			// on state comes from the label's selected flag, not from the register: 0x3201 while
			// selected becomes 0x3200.
			for (int i = 0; i < inCount; i++) {
				if( v == inLabelLayouts[i]
						||v == mixerInLabels[i]
							|| v == mixerInIcons[i]) {
					int mixerSource = getMixerSource(i);
					int sourceOnOff = btService.readValue(mixerSource);
					int mixerValue;
					if(inLabelLayouts[i].isSelected()) {
						mixerValue = sourceOnOff & ~0x01;
						inLabelLayouts[i].setSelected(false);
					} else {
						mixerValue = sourceOnOff | 0x01;
						inLabelLayouts[i].setSelected(true);
					}

					mixerListener.setMixerValue(mixerSource, mixerValue);
				}
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user moves write. setProgress calls from updateInput therefore do not echo back
			// to the device.
			if (fromUser) {
				for (int i = 0; i < inCount; i++) {
					if (seekBar == mixerInSeekBars[i]) {
						int mixerSource = getMixerSource(i);
						int sourceOnOff = btService.readValue(mixerSource);
						// The level goes above the low byte, so progress 50 gives 12800, plus 1
						// when bit 0 is set, which keeps the on/off state.
						int value = progress * 256;
						if((sourceOnOff & 0x01) > 0) {
							value++;
						}

						mixerListener.setMixerValue(mixerSource, value);
						mixerInValues[i].setText(String.format("%d", progress));
					}
				}
			}
		}
	};

	private void updateInputLabels() {

		// Two-input types label only rows 0 and 1, and any unlisted type falls to the coax labels.
		// Types 3 and 4 number every row with their own prefix.
		switch (mixerType) {
		default:
			mixerInLabels[0].setText(getResources()
					.getString(R.string.mixer_in_cox_l));
			mixerInLabels[1].setText(getResources()
					.getString(R.string.mixer_in_cox_r));
			break;
		case 5:
			mixerInLabels[0].setText(getResources()
					.getString(R.string.mixer_in_opt_l));
			mixerInLabels[1].setText(getResources()
					.getString(R.string.mixer_in_opt_r));
			break;
		case 1:
			mixerInLabels[0].setText(getResources()
					.getString(R.string.mixer_in_aux_l));
			mixerInLabels[1].setText(getResources()
					.getString(R.string.mixer_in_aux_r));
			break;
		case 2:
			mixerInLabels[0].setText(getResources()
					.getString(R.string.mixer_in_bt_l));
			mixerInLabels[1].setText(getResources()
					.getString(R.string.mixer_in_bt_r));
			break;
		case 7:
			mixerInLabels[0].setText(getResources()
					.getString(R.string.mixer_in_usb_l));
			mixerInLabels[1].setText(getResources()
					.getString(R.string.mixer_in_usb_r));
			break;
		case 3:
			for (int i = 0; i < inCount; i++) {
				mixerInLabels[i].setText(getResources()
						.getString(R.string.mixer_in_h) + (i + 1));
			}
			break;
		case 4:
			for (int i = 0; i < inCount; i++) {
				mixerInLabels[i].setText(getResources()
						.getString(R.string.mixer_in_l) + (i + 1));
			}
			break;
		}

		// All ten rows are hidden, then the first inCount rows are shown and loaded. INVISIBLE
		// keeps their space in the layout.
		for (int i = 0; i < 10; i++) {
			inLayouts[i].setVisibility(View.INVISIBLE);
		}

		for (int i = 0; i < inCount; i++) {
			inLayouts[i].setVisibility(View.VISIBLE);
			updateInput(i);
		}
	}

	private void initViews(View v) {

		// Mixer Layout
		msgText = (TextView) v.findViewById(R.id.tv_mixer_msg);
		mixerInAllLayout = (LinearLayout) v.findViewById(R.id.layout_mixer_in_all);
		mixerOutAllLayout = (LinearLayout) v.findViewById(R.id.layout_mixer_out_all);

		outRadios = new RadioButton[12];
		for (int i = 0; i < 12; i++) {
			outRadios[i] = (RadioButton) v.findViewById(rdOutIds[i]);
			outRadios[i].setText(getResources().getString(R.string.mixer_out) + (i + 1));
			outRadios[i].setOnClickListener(clickListener);
		}

		// Only the first CHANNEL_COUNT outputs are offered; a count of 12 or more hides none.
		for(int i=EqConstants.CHANNEL_COUNT; i<12; i++) {
			outRadios[i].setVisibility(View.GONE);
		}

		inLayouts = new LinearLayout[10];
		inLabelLayouts = new LinearLayout[10];
		mixerInIcons = new ImageView[10];
		mixerInLabels = new TextView[10];
		mixerInValues = new TextView[10];
		mixerInSeekBars = new SeekBar[10];
		for (int i = 0; i < 10; i++) {
			inLayouts[i] = (LinearLayout) v.findViewById(mixerInLayoutIds[i]);

			inLabelLayouts[i] = (LinearLayout) inLayouts[i]
					.findViewById(R.id.layout_mixer_in_label);
			inLabelLayouts[i].setOnClickListener(clickListener);

			mixerInIcons[i] = (ImageView) inLayouts[i]
					.findViewById(R.id.iv_mixer_in_label);
			mixerInIcons[i].setOnClickListener(clickListener);

			mixerInLabels[i] = (TextView) inLayouts[i]
					.findViewById(R.id.tv_mixer_in_label);
			mixerInLabels[i].setOnClickListener(clickListener);
			mixerInLabels[i]
					.setText(getResources().getString(R.string.mixer_in_h) + (i + 1));

			mixerInValues[i] = (TextView) inLayouts[i]
					.findViewById(R.id.tv_mixer_in_value);

			mixerInSeekBars[i] = (SeekBar) inLayouts[i]
					.findViewById(R.id.seekbar_mixer);
			// The 0 to 100 range matches the cap that updateInput applies.
			mixerInSeekBars[i].setMax(100);
			mixerInSeekBars[i].setProgress(0);
			mixerInSeekBars[i].setOnSeekBarChangeListener(seekBarListener);
		}
	}

	private void updateOutRadios() {
		for (int i = 0; i < outRadios.length; i++) {
			if(i == selectedOut) {
				outRadios[i].setChecked(true);
			} else {
				outRadios[i].setChecked(false);
			}
		}
	}

	/**
	 * Addresses are grouped by output: index is selectedOut*inCount+in. For the third output, two
	 * inputs and input 1, the index is 2*2+1 = 5.
	 */
	private int getMixerSource(int in) {
		int mixerSource;
		switch(mixerType) {
		case 5:
			mixerSource = DspAddresses.MIXER_OPT_ADDRESSES[selectedOut*inCount + in];
			break;
		case 1:
			mixerSource = DspAddresses.MIXER_AUX_ADDRESSES[selectedOut*inCount + in];
			break;
		case 2:
			mixerSource = DspAddresses.MIXER_BT_ADDRESSES[selectedOut*inCount + in];
			break;
		case 7:
			mixerSource = DspAddresses.MIXER_USB_ADDRESSES[selectedOut*inCount + in];
			break;
		case 3:
			mixerSource = DspAddresses.MIXER_HIGH_ADDRESSES[selectedOut*inCount + in];
			break;
		case 4:
			mixerSource = DspAddresses.MIXER_LOW_ADDRESSES[selectedOut*inCount + in];
			break;
		default:
			mixerSource = DspAddresses.MIXER_COAX_ADDRESSES[selectedOut*inCount + in];
			break;
		}
		return mixerSource;
	}

	private void updateInput(int mixerIndex) {

		int mixerSource = getMixerSource(mixerIndex);
		int value = btService.readValue(mixerSource);

		// bit 0 is the on/off flag, the level sits above the low byte
		if ((value & 0x01) > 0) {
			inLabelLayouts[mixerIndex].setSelected(true);
		} else {
			inLabelLayouts[mixerIndex].setSelected(false);
		}

		// Dividing by 256 drops bit 0 and the rest of the low byte, so 0x3201 gives 50. Values
		// above 100 are capped to fit the slider.
		value /= 256;
		if(value > 100) value = 100;
		mixerInSeekBars[mixerIndex].setProgress(value);
		mixerInValues[mixerIndex].setText(String.format("%d", value));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mixer, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setMixerListener(MixerListener l) {
		mixerListener = l;
	}

	public void setBtService(BTService btService) {
		this.btService = btService;
	}

	public void setMixerType(int type) {

		mixerType = type;

		// This sets the row count that getMixerSource and updateInputLabels rely on, so it has to
		// run before them.
		switch (mixerType) {
		default:
			inCount = 2;
			break;
		case 3:
			inCount = 10;
			break;
		case 4:
			inCount = 4;
			break;
		}

		int i;
		// When the type is not found, i ends equal to the array length.
		for (i = 0; i < EqConstants.INPUT_CODES.length; i++) {
			if (mixerType == EqConstants.INPUT_CODES[i])
				break;
		}

		// An unlisted type shows the message and hides both groups. The radios and rows below are
		// still refreshed.
		if (i == EqConstants.INPUT_CODES.length) {
			msgText.setVisibility(View.VISIBLE);
			mixerOutAllLayout.setVisibility(View.GONE);
			mixerInAllLayout.setVisibility(View.GONE);
		} else {
			msgText.setVisibility(View.GONE);
			mixerOutAllLayout.setVisibility(View.VISIBLE);
			mixerInAllLayout.setVisibility(View.VISIBLE);
		}

		updateOutRadios();
		updateInputLabels();
	}

	@Override
	public void onDestroy() {
		// Drops the listener reference when the fragment is destroyed.
		mixerListener = null;
		super.onDestroy();
	}
}
