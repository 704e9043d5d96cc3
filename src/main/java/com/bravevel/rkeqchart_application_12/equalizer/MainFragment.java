/*
 * Main control screen that links the input, mode, page and advanced views to a MainListener and
 * turns volume knob moves into register writes. onCreateView inflates the layout, and initViews
 * finds every view and attaches one shared click listener. The host must call setMainListener and
 * setBtService before the user interacts, because the click, knob and tab handlers use both
 * without checks. Clicks report the chosen input index, mode (1 to 8) or page (0 to 4). refresh
 * reads the device again through btService to bring the mode tiles and the knob back in line.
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
import com.bravevel.rkeqchart_application_12.config.DspAddresses;
import com.bravevel.rkeqchart_application_12.config.EqConstants;
import com.bravevel.rkeqchart_application_12.dialog.AdvancedDialog;
import com.bravevel.rkeqchart_application_12.dialog.AdvancedDialogListener;
import com.bravevel.rkeqchart_application_12.service.BTService;
import com.bravevel.rkeqchart_application_12.util.AppLog;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;
import com.bravevel.rkeqchart_application_12.view.TabView;

public class MainFragment extends Fragment {

	// DSP Mode Layout
	private LinearLayout[] dspModeLayouts;
	private ImageView[] dspModeIcons;
	private TextView[] dspModeTexts;

	// Input Layout
	private TextView[] inputTextViews;

	// Volume Layout
	private TabView volumeTabView;

	// Advanced Layout
	private LinearLayout advancedLayout;
	private LinearLayout baseLayout;

	// Advanced Dialog
	private AdvancedDialog advancedDialog;

	// Page Layout
	private LinearLayout[] pageLayouts;
	private Button[] pageButtons;
	private Button advancedButton;

	// Listener
	private MainListener mainListener;

	// BT Service
	private BTService btService;

	// Volume Fragment
	private KnobFragment volumeFragment;

	// State
	private int selectedDspMode = 1;
	/**
	 * selectedDspMode is 1-based to match the mode tiles. currentTab is 0 for the main volume tab
	 * and 1 for the other volume tab. It decides which registers the knob writes and which stored
	 * value updateVolumeFromDevice shows.
	 */
	private int currentTab = 0;

	/**
	 * initViews reads one id per INPUT_CODES entry, so this array needs at least that many ids.
	 */
	private static final int[] inputTextIds = { R.id.tv_input_1,
			R.id.tv_input_2, R.id.tv_input_3, R.id.tv_input_4, R.id.tv_input_5,
			R.id.tv_input_6 };

	/**
	 * Switching tabs records the new tab first, so that updateVolumeFromDevice loads the value and
	 * knob range for that tab.
	 */
	private TabView.TabSelectedListener tabSelectedListener = new TabView.TabSelectedListener() {

		@Override
		public void onTabSelected(int position) {
			AppLog.debug("MainFragment", "onTabSelected: " + position);
			currentTab = position;
			updateVolumeFromDevice();
		}
	};

	private static final int[] dspModeLayoutIds = {
			R.id.layout_dsp_mode_1, R.id.layout_dsp_mode_2,
			R.id.layout_dsp_mode_3, R.id.layout_dsp_mode_4,
			R.id.layout_dsp_mode_5, R.id.layout_dsp_mode_6,
			R.id.layout_dsp_mode_7, R.id.layout_dsp_mode_8 };

	private static final int[] pageLayoutIds = { R.id.layout_page_general,
			R.id.layout_page_eq, R.id.layout_page_setting,
			R.id.layout_page_mixer, R.id.layout_page_musicplayer };

	private static final int[] pageButtonIds = { R.id.btn_page_general,
			R.id.btn_page_eq, R.id.btn_page_setting, R.id.btn_page_mixer,
			R.id.btn_page_musicplayer };

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// These loops have no early return, so a single view is checked against the inputs,
			// the modes, the pages and the advanced button in turn.
			for (int i = 0; i < EqConstants.INPUT_CODES.length; i++) {
				if (v == inputTextViews[i]) {
					mainListener.onInputSelected(i);
				}
			}

			// The tile, its icon and its text all select the same mode. Index 2 gives mode 3. The
			// highlight is redrawn before the listener is told.
			for (int i = 0; i < 8; i++) {
				if (v == dspModeLayouts[i] || v == dspModeIcons[i]
						|| v == dspModeTexts[i]) {
					selectedDspMode = i + 1;
					updateDspModeSelection();
					mainListener.onDspModeSelected(selectedDspMode);
					break;
				}
			}

			for (int i = 0; i < 5; i++) {
				if (v == pageButtons[i]) {
					mainListener.onPageSelected(i);
				}
			}

			if (v == advancedButton) {
				showAdvancedDialog();
			}
		}
	};

	KnobListener volumeListener = new KnobListener() {

		@Override
		public void onKnobChanged(int value) {

			// On the main tab a nonzero knob value is moved up by 40, so knob 10 becomes level 50,
			// and 0 stays 0. The same level, with the flag false, is written to every volume
			// register.
			if (currentTab == 0) {
				if (value > 0) {
					value += 40;
				}
				AppLog.debug("MainFragment", "main vol: " + value);
				for (int i = 0; i < DspAddresses.VOLUME_ADDRESSES.length; i++) {
					int address = DspAddresses.VOLUME_ADDRESSES[i];
					int param = DspValueCodec.encodeLevel(false, value);
					mainListener.setDspValue(address, param);
				}
			} else if (currentTab == 1) { // others
				// On the other tab only nonzero values are written, moved up by 40 in the same
				// way. Each channel whose input type reads 22, 23 or 24 gets its gain register
				// rewritten with the new level. The flag decoded from its current gain is kept.
				if (value > 0) {
					value += 40;
					for (int i = 0; i < EqConstants.CHANNEL_COUNT; i++) {
						int type = btService.readValue(DspAddresses.INPUT_TYPE_ADDRESSES[i]);
						if (type == 22 || type == 23 || type == 24) {
							int address = DspAddresses.INPUT_GAIN_ADDRESSES[i];
							int gain = btService.readValue(address);
							int param = DspValueCodec.encodeLevel(DspValueCodec.decodeFlag(gain), value);
							mainListener.setDspValue(address, param);
						}
					}
				}
			}
		}
	};

	AdvancedDialogListener advancedDialogListener = new AdvancedDialogListener() {

		@Override
		public void onAdvancedChanged(boolean checked) {
			// The dialog is dismissed and dropped first, so the next showAdvancedDialog builds a
			// fresh one. Only a checked result swaps the base layout for the advanced one. An
			// unchecked result leaves visibility as it is but is still reported.
			dismissAdvancedDialog();
			if(checked) {
				baseLayout.setVisibility(View.GONE);
				advancedLayout.setVisibility(View.VISIBLE);
			}
			mainListener.onAdvancedToggled(checked);
		}
	};

	/**
	 * The dialog is built on first use and cannot be cancelled, so it closes only through
	 * advancedDialogListener. The isAdded check stops a quick second tap from showing it twice.
	 */
	private void showAdvancedDialog() {

		if (advancedDialog == null) {
			advancedDialog = new AdvancedDialog();
			advancedDialog.setListener(advancedDialogListener);
			advancedDialog.setCancelable(false);
		}
		if (!advancedDialog.isAdded()) {
			advancedDialog.show(getFragmentManager(), "dialog_style");
		}
	}

	private void dismissAdvancedDialog() {
		if (advancedDialog != null) {
			advancedDialog.dismiss();
			advancedDialog = null;
		}
	}

	private void initViews(View v) {

		// Input Layout
		inputTextViews = new TextView[EqConstants.INPUT_CODES.length];
		for (int i = 0; i < EqConstants.INPUT_CODES.length; i++) {
			inputTextViews[i] = (TextView) v.findViewById(inputTextIds[i]);

			// INPUT_CODES values are 1-based positions in the input_item array, so code 1 takes
			// the first name.
			String[] inputNames = getResources().getStringArray(
					R.array.input_item);
			inputTextViews[i].setText(inputNames[EqConstants.INPUT_CODES[i]-1]);
			inputTextViews[i].setOnClickListener(clickListener);
		}

		// DSP Mode Layout
		dspModeLayouts = new LinearLayout[8];
		dspModeIcons = new ImageView[8];
		dspModeTexts = new TextView[8];
		for (int i = 0; i < 8; i++) {
			dspModeLayouts[i] = (LinearLayout) v
					.findViewById(dspModeLayoutIds[i]);
			dspModeLayouts[i].setOnClickListener(clickListener);

			dspModeIcons[i] = (ImageView) dspModeLayouts[i]
					.findViewById(R.id.iv_dsp_mode);
			dspModeIcons[i].setOnClickListener(clickListener);

			dspModeTexts[i] = (TextView) dspModeLayouts[i]
					.findViewById(R.id.tv_dsp_mode);
			dspModeTexts[i].setOnClickListener(clickListener);
			// Labels are the dsp_mode_name string followed by the 1-based tile number.
			dspModeTexts[i].setText(getResources().getString(
					R.string.dsp_mode_name)
					+ (i + 1));
		}

		// Page Layout
		pageLayouts = new LinearLayout[5];
		pageButtons = new Button[5];
		for (int i = 0; i < 5; i++) {
			pageLayouts[i] = (LinearLayout) v.findViewById(pageLayoutIds[i]);
			pageButtons[i] = (Button) v.findViewById(pageButtonIds[i]);
			pageButtons[i].setOnClickListener(clickListener);
		}

		// Advanced Button
		advancedButton = (Button) v.findViewById(R.id.btn_advanced);
		advancedButton.setOnClickListener(clickListener);

		// Base Layout
		baseLayout = (LinearLayout) v.findViewById(R.id.layout_base);
		advancedLayout = (LinearLayout) v.findViewById(R.id.layout_advanced);

		// Volume Layout
		volumeTabView = (TabView) v.findViewById(R.id.tab_view_vol);
		volumeTabView.setOnTabSelectedListener(tabSelectedListener);
		volumeTabView.selectTab(0, false);
		volumeTabView.setTitle(new String[] { getResources().getString(
				R.string.main_vol), getResources().getString(R.string.other_vol) });
		volumeTabView.selectTab(currentTab, false);

		// A new knob is added as a child fragment each time the view is built, with volumeListener
		// attached.
		volumeFragment = new KnobFragment();
		volumeFragment.setListener(volumeListener);
		getChildFragmentManager().beginTransaction().add(R.id.layout_vol, volumeFragment).commit();
	}

	private void updateDspModeSelection() {

		// Every tile is cleared first so that exactly one, or none, stays highlighted.
		for (int i = 0; i < 8; i++) {
			dspModeLayouts[i].setSelected(false);
			dspModeIcons[i].setSelected(false);
			dspModeTexts[i].setSelected(false);
		}

		// Values outside 1..8, which setSelectedDspMode can store, leave every tile unselected.
		if (selectedDspMode > 0 && selectedDspMode <= 8) {
			dspModeLayouts[selectedDspMode-1].setSelected(true);
			dspModeIcons[selectedDspMode-1].setSelected(true);
			dspModeTexts[selectedDspMode-1].setSelected(true);
		}
	}

	private void updateVolumeFromDevice() {
		// The first volume register stands for all of them, since the knob writes the same level
		// to each. Levels above 40 are moved back down by 40, so 50 shows as 10.
		int value = btService.readValue(DspAddresses.VOLUME_ADDRESSES[0]);
		int volume = DspValueCodec.decodeLevel(value);
		if(volume > 40) volume -= 40;

		value = 0;
		// The other-tab value comes from the first channel whose input type is 22, 23 or 24. If no
		// channel matches, it stays 0.
		for (int i = 0; i < EqConstants.CHANNEL_COUNT; i++) {
			int type = btService.readValue(DspAddresses.INPUT_TYPE_ADDRESSES[i]);
			if (type == 22 || type == 23 || type == 24) {
				int address = DspAddresses.INPUT_GAIN_ADDRESSES[i];
				value = btService.readValue(address);

				value = DspValueCodec.decodeLevel(value);
				if(value > 40) value -= 40;
				break;
			}
		}

		// Both values are read, but only the current tab's value is shown. The main knob runs to
		// 66 and the other knob to 60.
		if (currentTab == 0) {
			volumeFragment.setMaxValue(66);
			volumeFragment.setValue(volume);
		} else if (currentTab == 1) {
			volumeFragment.setMaxValue(60);
			volumeFragment.setValue(value);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setMainListener(MainListener l) {
		mainListener = l;
	}

	public void setBtService(BTService btService) {
		this.btService = btService;
	}

	/**
	 * refresh needs the views built and btService set.
	 */
	public void refresh() {
		updateDspModeSelection();
		updateVolumeFromDevice();
	}

	public void selectInput(int input) {

		// Zero or negative codes are ignored and the old highlight stays. A positive code that is
		// not in INPUT_CODES clears every input.
		if (input > 0) {
			for (int i = 0; i < EqConstants.INPUT_CODES.length; i++) {
				if (input == EqConstants.INPUT_CODES[i]) {
					inputTextViews[i].setSelected(true);
				} else {
					inputTextViews[i].setSelected(false);
				}
			}
		}
	}

	/**
	 * This only stores the mode; the tiles change on the next refresh. Zero or negative modes are
	 * ignored.
	 */
	public void setSelectedDspMode(int mode) {
		if (mode > 0)
			selectedDspMode = mode;
	}

	@Override
	public void onDestroy() {
		// Drops the listener reference when the fragment is destroyed.
		mainListener = null;
		super.onDestroy();
	}
}
