/*
 * Drives an equalizer editing screen that hosts child fragments for up to 31 band tracks, a low
 * and a high filter track and a limiter, and fills them with values read from the device through
 * BTService. A tap on a track sets the shared mode field (0 to 5) and selects that band, filter or
 * limiter, which copies its values into this fragment's edit fields and updates paramText.
 * Pressing sub or add primes RepeatHelper with the range and current value for that mode. Each
 * step comes back through repeatListener, which updates the edit field and calls updateBandValue
 * to send an encoded value to the EqControlListener and show it on the track. setEqController,
 * setBtService and setChannelIndex must be called, and onCreateView must have run, before
 * refreshAll or any read method, since those use eqController, btService, channelIndex and the
 * views.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.rkeqchart_application_12.control.RepeatHelper;
import com.bravevel.rkeqchart_application_12.control.ValueListener;
import com.bravevel.rkeqchart_application_12.dsp.DspAddresses;
import com.bravevel.rkeqchart_application_12.dsp.EqConstants;
import com.bravevel.rkeqchart_application_12.service.BTService;
import com.bravevel.rkeqchart_application_12.util.AppLog;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;

/**
 * Edit state lives in plain fields shared by the anonymous listeners below, so every handler runs
 * on the UI thread and sees the latest mode, currentBand and selectedFilter.
 */
public class EQSetupFragment extends android.app.Fragment {

	/**
	 * Receives every selection and value change; set through setEqController and set to null in
	 * onDestroy.
	 */
	private EqControlListener eqController;
	private BTService btService;

	/**
	 * Container ids for the band tracks; initTracks adds bands[i] into bandLayoutIds[i] and hides
	 * the containers at or past EqConstants.BAND_COUNT.
	 */
	private static final int[] bandLayoutIds = {
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_1,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_2,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_3,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_4,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_5,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_6,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_7,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_8,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_9,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_10,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_11,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_12,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_13,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_14,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_15,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_16,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_17,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_18,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_19,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_20,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_21,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_22,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_23,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_24,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_25,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_26,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_27,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_28,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_29,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_30,
			com.bravevel.rkeqchart_application_1212.R.id.layout_track_peq_31 };

	private ToggleButton peqModeToggle;

	private ToggleButton eqPassToggle;

	private Button resetButton;

	private Button peqUpButton;
	private Button peqDownButton;
	private TextView paramText;
	private Button subButton;

	private Button addButton;

	private TextView bypassCover;
	/**
	 * 1 shows the up and down buttons so a band's freq, gain or Q can be picked; 0 hides them and
	 * keeps mode on gain. A checked peqModeToggle gives 0.
	 */
	private int peqMode = 1;
	/**
	 * Index of the selected band; updateBandValue writes to bands[currentBand], so selectBand sets
	 * it before anything else.
	 */
	private int currentBand;
	/**
	 * Selects the entry of each DspAddresses table used by every read.
	 */
	private int channelIndex = 0;
	private RepeatHelper repeatHelper;

	private HorizontalScrollView bandScrollView;
	/**
	 * Measured once, after the first layout pass, by the listener registered in initTracks.
	 */
	private int bandWidth;
	private int scrollViewWidth;
	private int scrollViewMaxWidth;

	private EqChannelFragment[] bands;
	private LinearLayout[] bandLayouts;
	private TrackFilterFragment filterLowFragment;
	private TrackFilterFragment filterHighFragment;
	private LimiterFragment limiterFragment;
	private LinearLayout limiterLayout;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The toggle's new state is reported, then refreshPeqVisibility may force gain mode,
			// and refreshAll rereads every value from the device for the new mode.
			if (v == peqModeToggle) {
				if (peqModeToggle.isChecked()) {
					peqMode = 0;
				} else {
					peqMode = 1;
				}
				eqController.onPeqModeChanged(peqMode);
				refreshPeqVisibility();
				refreshAll();
			} else if (v == eqPassToggle) {
				eqController.onBypassChanged(eqPassToggle.isChecked());
			} else if (v == resetButton) {
				eqController.onResetClick();
			} else if (v == peqUpButton) {
				// Up and down only cycle within the group the current mode belongs to, so they
				// never move between band, filter and limiter.
				if (mode == 3) {
					// filter mode has nothing to cycle
				} else if (mode == 4 || mode == 5) {
					// limiter mode toggles threshold and reply time
					mode--;
					// Up from threshold (4) wraps to reply time (5).
					if (mode < 4) {
						mode = 5;
					}
					highlightLimiter();
					updateLabel(mode);
				} else {
					// band mode cycles freq, gain and Q
					mode--;
					// Up from freq (0) wraps to Q (2).
					if (mode < 0) {
						mode = 2;
					}
					setBandState(currentBand, true, mode);
					updateLabel(mode);
				}
			} else if (v == peqDownButton) {
				if (mode == 3) {
					// filter mode has nothing to cycle
				} else if (mode == 4 || mode == 5) {
					// limiter mode toggles threshold and reply time
					mode++;
					// Down from reply time (5) wraps to threshold (4).
					if (mode > 5) {
						mode = 4;
					}
					highlightLimiter();
					updateLabel(mode);
				} else {
					// band mode cycles freq, gain and Q
					mode++;
					// Down from Q (2) wraps to freq (0).
					if (mode > 2) {
						mode = 0;
					}
					setBandState(currentBand, true, mode);
					updateLabel(mode);
				}
			}
		}
	};

	/**
	 * ACTION_DOWN on sub or add primes RepeatHelper; ACTION_UP or ACTION_CANCEL stops it, so a
	 * drag off the button still ends the repeat. Returning false leaves the event unconsumed, so
	 * the button keeps its normal press handling.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (v == subButton || v == addButton) {
					// set the range of the selected parameter and step it while pressed
					if (mode == 1) {
						repeatHelper.setMin(0);
						repeatHelper.setMax(400);
						repeatHelper.setValue(bandGainRaw);
					} else if (mode == 0) {
						// Freq and Q are stepped as indexes into their tables, so the maximum is
						// the last valid index.
						repeatHelper.setMin(0);
						repeatHelper.setMax(DspValueCodec.freqTable.length - 1);
						repeatHelper.setValue(freqIndex);
					} else if (mode == 2) {
						repeatHelper.setMin(0);
						repeatHelper.setMax(DspValueCodec.qTable.length - 1);
						repeatHelper.setValue(bandQIndex);
					} else if (mode == 3) {
						repeatHelper.setMin(0);
						repeatHelper.setMax(DspValueCodec.freqTable.length - 1);
						// In filter mode the repeat steps through freqTable by filterFreqIndex.
						repeatHelper.setValue(filterFreqIndex);
					} else if (mode == 4) {
						repeatHelper.setMin(200);
						repeatHelper.setMax(560);
						repeatHelper.setValue(limiterThreshold);
					} else if (mode == 5) {
						repeatHelper.setMin(3);
						repeatHelper.setMax(100);
						repeatHelper.setValue(limiterReplyTime);
					}
					// sub starts the repeat with 1 and add with 0.
					if (v == subButton) {
						repeatHelper.start(1);
					} else {
						repeatHelper.start(0);
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (v == subButton || v == addButton) {
					repeatHelper.stop();
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (v == subButton || v == addButton) {
					repeatHelper.stop();
				}
			}
			return false;
		}
	};

	/**
	 * Shared by all listeners: it picks the field repeatListener writes, what updateBandValue
	 * sends and what updateLabel shows.
	 */
	private int mode = 1; // 0: freq, 1: gain, 2: Q, 3: filter freq, 4: limiter threshold,
							// 5: limiter reply time

	private ValueListener repeatListener = new ValueListener() {
		@Override
		public void onValueChanged(int newValue) {
			// Runs for each step RepeatHelper produces; newValue already lies within the range set
			// on ACTION_DOWN.
			if (mode == 1) { // gain
				bandGainRaw = newValue;
			} else if (mode == 0) { // freq
				freqIndex = newValue;
				// Unlike setFreqFromRaw, a step snaps freqValue to a table entry, so the sent
				// frequency is always one of freqTable.
				freqValue = DspValueCodec.freqTable[freqIndex];
				AppLog.debug("EQSetupFragment", "freq_index: " + freqIndex);
			} else if (mode == 2) { // band Q
				bandQIndex = newValue;
				bandQValue = DspValueCodec.qTable[bandQIndex];
			} else if (mode == 3) { // filter freq
				// Reads both tracks' frequencies so a step cannot make them cross. The low track
				// (0) may not step below the high track's frequency, and the high track (1) may
				// not step above the low track's. A rejected step puts the repeat helper back on
				// filterFreqIndex and leaves filterFreqIndex and filterFreqValue unchanged; that unchanged value is still
				// sent below.
				double lowFreq = DspValueCodec.decodeFreq(filterLowFragment.getFreq());
				double highFreq = DspValueCodec.decodeFreq(filterHighFragment.getFreq());
				// keep the two filter frequencies from crossing
				if (selectedFilter == 0 && DspValueCodec.freqTable[newValue] < highFreq) {
					repeatHelper.setValue(filterFreqIndex);
				} else if (selectedFilter == 1 && DspValueCodec.freqTable[newValue] > lowFreq) {
					repeatHelper.setValue(filterFreqIndex);
				} else {
					filterFreqIndex = newValue;
					filterFreqValue = DspValueCodec.freqTable[filterFreqIndex];
				}
			} else if (mode == 4) { // limiter threshold
				limiterThreshold = newValue;
			} else if (mode == 5) { // limiter reply time
				limiterReplyTime = newValue;
			}
			updateBandValue();
		}
	};

	/**
	 * With peqMode 0, a click on a band's freq or Q still selects gain, since only gain can be
	 * edited there.
	 */
	EqChannelListener bandListener = new EqChannelListener() {
		@Override
		public void onGainClick(int bandIndex) {
			mode = 1;
			selectBand(bandIndex);
		}

		@Override
		public void onFreqClick(int bandIndex) {
			if (peqMode == 1) {
				mode = 0;
			} else {
				mode = 1;
			}
			selectBand(bandIndex);
		}

		@Override
		public void onQClick(int bandIndex) {
			if (peqMode == 1) {
				mode = 2;
			} else {
				mode = 1;
			}
			selectBand(bandIndex);
		}
	};

	/**
	 * Every filter click switches to mode 3 and selects that track; type and rate clicks are also
	 * passed to the controller.
	 */
	FilterListener filterListener = new FilterListener() {
		@Override
		public void onFreqClick(int filterPosition) {
			mode = 3;
			selectFilter(filterPosition);
		}

		@Override
		public void onTypeClick(int filterPosition) {
			mode = 3;
			selectFilter(filterPosition);
			eqController.onFilterTypeClick(filterPosition);
		}

		@Override
		public void onRateClick(int filterPosition) {
			mode = 3;
			selectFilter(filterPosition);
			eqController.onFilterRateClick(filterPosition);
		}
	};

	/**
	 * A release click selects threshold mode before passing the click on to the controller.
	 */
	LimiterListener limiterListener = new LimiterListener() {
		@Override
		public void onRangeClick() {
			mode = 4;
			selectLimiter();
		}

		@Override
		public void onReplyTimeClick() {
			mode = 5;
			selectLimiter();
		}

		@Override
		public void onReleaseClick() {
			mode = 4;
			selectLimiter();
			eqController.onLimiterReleaseClick();
		}
	};
	/**
	 * Starts on the high track.
	 */
	private int selectedFilter = 1; // 0: low filter track, 1: high filter track
	/**
	 * 200 is 0.0 dB; each unit is 0.1 dB.
	 */
	private int bandGainRaw = 200;
	private int freqIndex = 0;
	private double freqValue = DspValueCodec.freqTable[freqIndex];
	/**
	 * filterFreqIndex and filterFreqValue hold the filter-track frequency edited in mode 3, as an index into
	 * freqTable and as a value in Hz.
	 */
	private int filterFreqIndex = 0;
	private double filterFreqValue = DspValueCodec.freqTable[filterFreqIndex];
	/**
	 * bandQIndex and bandQValue hold the band Q edited in mode 2.
	 */
	private int bandQIndex = 0;
	private double bandQValue = DspValueCodec.qTable[bandQIndex];
	/**
	 * The defaults equal the minimums that touchListener sets for modes 4 and 5.
	 */
	private int limiterThreshold = 200;
	private int limiterReplyTime = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// refreshPeqVisibility needs the buttons from bindButtons and, when peqMode is 0, the
		// bands from initTracks, hence the order.
		View rootView = inflater.inflate(com.bravevel.rkeqchart_application_1212.R.layout.fragment_eqsetup,
				container, false);
		bindButtons(rootView);
		initTracks(rootView);
		refreshPeqVisibility();
		return rootView;
	}

	public void setEqController(EqControlListener listener) {
		eqController = listener;
	}

	public void setBtService(BTService service) {
		btService = service;
	}

	/**
	 * setChecked does not fire the toggle's OnClickListener, so this updates the display without
	 * reporting a bypass change.
	 */
	public void setEqPassChecked(boolean checked) {
		eqPassToggle.setChecked(checked);
	}

	/**
	 * Rereads the current band's frequency from the device, then reloads all three edit fields and
	 * the label from the band track.
	 */
	public void reloadBandFreq() {
		readBandFreq(currentBand);
		loadBand(currentBand);
	}

	/**
	 * Only the selected filter track is reread, then the edit field and label follow it.
	 */
	public void reloadFilterFreq() {
		if (selectedFilter == 0) {
			readFilterLowFreq();
		} else {
			readFilterHighFreq();
		}
		refreshFilterLabel();
	}

	public void readFilterLowFreq() {
		// channelIndex picks which entry of each address table is used, so setChannelIndex must run
		// before these reads.
		int address = DspAddresses.lowFreqAddresses[channelIndex];
		int value = btService.readValue(address);
		filterLowFragment.setFreq(value);
	}

	public void readFilterHighFreq() {
		int address = DspAddresses.highFreqAddresses[channelIndex];
		int value = btService.readValue(address);
		filterHighFragment.setFreq(value);
	}

	public void readFilterLowTypeRate() {
		int address = DspAddresses.lowRateAddresses[channelIndex];
		int value = btService.readValue(address);
		filterLowFragment.setTypeByCode(value);
	}

	public void readFilterHighTypeRate() {
		int address = DspAddresses.highRateAddresses[channelIndex];
		int value = btService.readValue(address);
		filterHighFragment.setTypeByHighCode(value);
	}

	public void readLimiterThreshold() {
		int address = DspAddresses.limiterThresholdAddresses[channelIndex];
		int value = btService.readValue(address);
		limiterFragment.setRange(value);
	}

	public void readLimiterReplyTime() {
		int address = DspAddresses.limiterReplyTimeAddresses[channelIndex];
		int value = btService.readValue(address);
		limiterFragment.setReplyTime(value);
	}

	/**
	 * The register holds a code; its position in limiterReleaseCodes is what the limiter track
	 * shows.
	 */
	public void readLimiterReleaseTime() {
		int address = DspAddresses.limiterReleaseAddresses[channelIndex];
		int value = btService.readValue(address);
		int modeIndex = 0;
		// A value not found in limiterReleaseCodes falls back to index 0.
		for (int i = 0; i < DspValueCodec.limiterReleaseCodes.length; i++) {
			if (value == DspValueCodec.limiterReleaseCodes[i]) {
				modeIndex = i;
				break;
			}
		}
		limiterFragment.setReleaseTime(modeIndex);
	}

	public int getFilterLowType() {
		return filterLowFragment.getType();
	}

	public int getFilterLowSlope() {
		return filterLowFragment.getRate();
	}

	public int getFilterHighType() {
		return filterHighFragment.getType();
	}

	public int getFilterHighSlope() {
		return filterHighFragment.getRate();
	}

	/**
	 * True for freq, gain and Q editing.
	 */
	public boolean isBandMode() {
		return mode == 0 || mode == 1 || mode == 2;
	}

	public boolean isPeqMode() {
		return peqMode == 1;
	}

	/**
	 * Any peqMode other than 0 or 1 changes nothing.
	 */
	public void refreshPeqVisibility() {
		if (peqMode == 1) {
			peqUpButton.setVisibility(View.VISIBLE);
			peqDownButton.setVisibility(View.VISIBLE);
		} else if (peqMode == 0) {
			peqUpButton.setVisibility(View.INVISIBLE);
			peqDownButton.setVisibility(View.INVISIBLE);
			// Gain is the only parameter reachable without the up and down buttons, so mode is
			// pinned to it and highlighted on the current band.
			mode = 1;
			setBandState(currentBand, true, mode);
		}
	}

	/**
	 * Must run before any method that touches these views; sub and add use touch listeners because
	 * they repeat while held.
	 */
	public void bindButtons(View view) {
		bypassCover = (TextView) view.findViewById(com.bravevel.rkeqchart_application_1212.R.id.tv_bypass_cover);
		bypassCover.setOnClickListener(clickListener);

		peqModeToggle = (ToggleButton) view.findViewById(com.bravevel.rkeqchart_application_1212.R.id.btn_peq_mode);
		peqModeToggle.setOnClickListener(clickListener);

		eqPassToggle = (ToggleButton) view.findViewById(com.bravevel.rkeqchart_application_1212.R.id.btn_eq_pass);
		eqPassToggle.setOnClickListener(clickListener);

		resetButton = (Button) view.findViewById(com.bravevel.rkeqchart_application_1212.R.id.btn_eq_reset);
		resetButton.setOnClickListener(clickListener);

		peqUpButton = (Button) view.findViewById(com.bravevel.rkeqchart_application_1212.R.id.btn_peq_up);
		peqUpButton.setOnClickListener(clickListener);

		peqDownButton = (Button) view.findViewById(com.bravevel.rkeqchart_application_1212.R.id.btn_peq_down);
		peqDownButton.setOnClickListener(clickListener);

		subButton = (Button) view.findViewById(com.bravevel.rkeqchart_application_1212.R.id.btn_peq_sub);
		subButton.setOnTouchListener(touchListener);

		addButton = (Button) view.findViewById(com.bravevel.rkeqchart_application_1212.R.id.btn_peq_add);
		addButton.setOnTouchListener(touchListener);

		paramText = (TextView) view.findViewById(com.bravevel.rkeqchart_application_1212.R.id.tv_peq_params);
	}

	/**
	 * Makes four reads per band and eight more for the filters, limiter and bypass, then reselects
	 * whichever group the mode belongs to, so the edit fields and label follow the values just
	 * read.
	 */
	public void refreshAll() {
		for (int i = 0; i < EqConstants.BAND_COUNT; i++) {
			readBandGain(i);
			readBandFreq(i);
			readBandQ(i);
			readBandType(i);
		}
		readFilterLowFreq();
		readFilterHighFreq();
		readFilterLowTypeRate();
		readFilterHighTypeRate();
		readLimiterThreshold();
		readLimiterReplyTime();
		readLimiterReleaseTime();
		if (mode == 0 || mode == 1 || mode == 2) {
			selectBand(currentBand);
		} else if (mode == 3) {
			selectFilter(selectedFilter);
		} else if (mode == 4 || mode == 5) {
			selectLimiter();
		}
		updateBypass();
	}

	/**
	 * Only stores the index; call refreshAll afterwards to show that channel's values.
	 */
	public void setChannelIndex(int index) {
		channelIndex = index;
	}

	/**
	 * The layout listener removes itself first, so the widths are measured once, after the child
	 * fragments have views.
	 */
	public void initTracks(View view) {
		bandScrollView = (HorizontalScrollView) view.findViewById(com.bravevel.rkeqchart_application_1212.R.id.peq_scrollview);
		ViewTreeObserver observer = bandScrollView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				bandScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				bandWidth = bands[0].getView().getWidth();
				scrollViewWidth = bandScrollView.getWidth();
				scrollViewMaxWidth = bandWidth * EqConstants.BAND_COUNT;
				AppLog.debug("EQSetupFragment", "widthPEQFragment: " + bandWidth);
				AppLog.debug("EQSetupFragment", "widthScrollViewWindow: " + scrollViewWidth);
				AppLog.debug("EQSetupFragment", "widthScrollViewMax: " + scrollViewMaxWidth);
			}
		});

		// Sized to match the 31 entries of bandLayoutIds, so EqConstants.BAND_COUNT must not exceed
		// 31.
		bandLayouts = new LinearLayout[31];
		// All 31 tracks are created and attached even when fewer are shown, so resetBands and
		// hidden containers stay index-aligned with bandLayoutIds.
		bands = new EqChannelFragment[31];
		for (int i = 0; i < bands.length; i++) {
			bands[i] = new EqChannelFragment(i);
			bands[i].setListener(bandListener);
			bandLayouts[i] = (LinearLayout) view.findViewById(bandLayoutIds[i]);
		}

		filterLowFragment = new TrackFilterFragment(0);
		filterLowFragment.setListener(filterListener);
		filterHighFragment = new TrackFilterFragment(1);
		filterHighFragment.setListener(filterListener);

		limiterFragment = new LimiterFragment();
		limiterFragment.setListener(limiterListener);
		limiterLayout = (LinearLayout) view.findViewById(com.bravevel.rkeqchart_application_1212.R.id.layout_track_limiter);
		limiterLayout.setVisibility(View.GONE);

		// One transaction adds all child fragments; commit schedules it instead of running it at
		// once, so the child views do not exist yet when initTracks returns.
		android.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.add(com.bravevel.rkeqchart_application_1212.R.id.layout_track_filter_l, filterLowFragment)
				.add(com.bravevel.rkeqchart_application_1212.R.id.layout_track_filter_h, filterHighFragment)
				.add(com.bravevel.rkeqchart_application_1212.R.id.layout_track_limiter, limiterFragment);
		for (int i = 0; i < bands.length; i++) {
			transaction.add(bandLayoutIds[i], bands[i]);
		}
		// hide the tracks beyond the device's band count
		for (int i = EqConstants.BAND_COUNT; i < bands.length; i++) {
			bandLayouts[i].setVisibility(View.GONE);
		}
		transaction.commit();

		// Created here, so sub and add must not be pressed before initTracks has run.
		repeatHelper = new RepeatHelper();
		repeatHelper.setListener(repeatListener);

	}

	/**
	 * Rereads the current band's gain from the device, then reloads the edit fields and label from
	 * the band track.
	 */
	public void reloadBandGain() {
		readBandGain(currentBand);
		loadBand(currentBand);
	}

	public void readBandType(int index) {
		// Each band's register lies 4 past the previous one, counted from the base for channelIndex;
		// band 3 reads base + 12.
		int addr = DspAddresses.bandTypeAddresses[channelIndex] + (index * 4);
		int val = btService.readValue(addr);
		bands[index].setTypeLabel(val);
	}

	public void readBandGain(int index) {
		int addr = DspAddresses.gainAddresses[channelIndex] + (index * 4);
		int val = btService.readValue(addr);
		bands[index].setGain(val);
	}

	public void readBandFreq(int index) {
		int addr = DspAddresses.freqAddresses[channelIndex] + (index * 4);
		int val = btService.readValue(addr);
		bands[index].setFreq(val);
	}

	public void readBandQ(int index) {
		int addr = DspAddresses.qAddresses[channelIndex] + (index * 4);
		// The raw register value is scaled by DspValueCodec.scale and truncated toward zero before
		// the band track gets it.
		double val = btService.readValue(addr) * DspValueCodec.scale;
		bands[index].setQ((int) val);
	}

	@Override
	public void onDestroy() {
		eqController = null;
		super.onDestroy();
	}

	/**
	 * Inverts the gain step formula: a decoded -3.5 dB gives (-35 + 200) = 165. The int cast
	 * truncates toward zero, and results below 0 are raised to 0.
	 */
	public void setGainFromRaw(int raw) {
		double gainDb = DspValueCodec.decodeGain(raw);
		bandGainRaw = (int) ((gainDb * 10.0) + 200.0);
		if (bandGainRaw < 0)
			bandGainRaw = 0;
	}

	/**
	 * Picks the first table entry at or above the decoded frequency: a value between entries i-1
	 * and i gets index i, and one above the last entry keeps index 0. freqValue keeps the exact
	 * frequency for the label, while freqIndex is where stepping resumes.
	 */
	public void setFreqFromRaw(int freqVal) {
		double freq = DspValueCodec.decodeFreq(freqVal);
		freqIndex = 0;
		for (int i = 0; i < DspValueCodec.freqTable.length; i++) {
			if (freq <= DspValueCodec.freqTable[i]) {
				freqIndex = i;
				break;
			}
		}
		freqValue = freq;
	}

	public void setFilterFreqFromRaw(int freqVal) {
		double freq = DspValueCodec.decodeFreq(freqVal);
		filterFreqIndex = 0;
		// Same lookup as setFreqFromRaw, over freqTable; filterFreqValue likewise keeps the exact
		// decoded frequency.
		for (int i = 0; i < DspValueCodec.freqTable.length; i++) {
			if (freq <= DspValueCodec.freqTable[i]) {
				filterFreqIndex = i;
				break;
			}
		}
		filterFreqValue = freq;
	}

	/**
	 * The code goes through indexToQ and back through qToIndex, so bandQValue is always read from
	 * qTable.
	 */
	public void setBandQFromRaw(int qCode) {
		bandQIndex = DspValueCodec.qToIndex(DspValueCodec.indexToQ(qCode));
		bandQValue = DspValueCodec.qTable[bandQIndex];
	}

	public void setLimiterThresholdValue(int threshold) {
		limiterThreshold = threshold;
	}

	public void setLimiterReplyTimeValue(int replyTime) {
		limiterReplyTime = replyTime;
	}

	/**
	 * Encodes the edit field for the current mode, reports it, and sets it on the track so the
	 * display matches without a device reread. Gain example: bandGainRaw 165 gives (165 - 200) /
	 * 10 = -3.5 dB before encodeGain. Q is sent as the index from qToIndex, not through an encode
	 * method.
	 */
	private void updateBandValue() {
		if (mode == 1) { // gain
			int raw = DspValueCodec.encodeGain((bandGainRaw - 200.0) / 10.0);
			eqController.onGainChanged(raw);
			bands[currentBand].setGain(raw);
		} else if (mode == 0) { // freq
			int raw = DspValueCodec.encodeFreq(freqValue);
			eqController.onFreqChanged(raw);
			bands[currentBand].setFreq(raw);
		} else if (mode == 2) { // Q
			int raw = DspValueCodec.qToIndex(bandQValue);
			eqController.onQChanged(raw);
			bands[currentBand].setQ(raw);
		} else if (mode == 3) { // filter freq
			int raw = DspValueCodec.encodeFreq(filterFreqValue);
			if (selectedFilter == 0) {
				eqController.onLowFilterFreqChanged(raw);
				filterLowFragment.setFreq(raw);
			} else {
				eqController.onHighFilterFreqChanged(raw);
				filterHighFragment.setFreq(raw);
			}
		} else if (mode == 4) { // threshold
			eqController.onThresholdChanged(limiterThreshold);
			limiterFragment.setRange(limiterThreshold);
		} else if (mode == 5) { // reply time
			eqController.onReplyTimeChanged(limiterReplyTime);
			limiterFragment.setReplyTime(limiterReplyTime);
		}
		updateLabel(mode);
	}

	/**
	 * A bypass register value of 0 shows the cover and checks eqPassToggle; any other value hides
	 * it and unchecks the toggle.
	 */
	private void updateBypass() {
		if (btService.readValue(DspAddresses.bypassAddresses[channelIndex]) == 0) {
			bypassCover.setVisibility(View.VISIBLE);
			setEqPassChecked(true);
		} else {
			bypassCover.setVisibility(View.GONE);
			setEqPassChecked(false);
		}
	}

	/**
	 * Visits all 31 tracks, hidden ones included.
	 */
	private void resetBands() {
		for (int i = 0; i < bands.length; i++) {
			bands[i].setTrackSelected(false);
			setBandState(i, false, mode);
		}
	}

	/**
	 * Both tracks are cleared first, so exactly one filter track ends up selected.
	 */
	private void applyFilterSelection() {
		clearFilterSelection();
		if (selectedFilter == 0) {
			filterLowFragment.setTrackSelected(true);
			filterLowFragment.setFreqActive(true);
		} else {
			filterHighFragment.setTrackSelected(true);
			filterHighFragment.setFreqActive(true);
		}
	}

	private void clearFilterSelection() {
		filterLowFragment.setTrackSelected(false);
		filterLowFragment.setFreqActive(false);
		filterHighFragment.setTrackSelected(false);
		filterHighFragment.setFreqActive(false);
	}

	/**
	 * Reads the raw frequency cached in the selected track fragment, not from the device.
	 */
	private void refreshFilterLabel() {
		int raw = (selectedFilter == 0) ? filterLowFragment.getFreq() : filterHighFragment.getFreq();
		setFilterFreqFromRaw(raw);
		updateLabel(mode);
	}

	/**
	 * The threshold and reply time shown on the limiter track are copied into the edit fields, so
	 * a repeat starts from the displayed values; bands and filters are then deselected before the
	 * controller is told.
	 */
	private void selectLimiter() {
		highlightLimiter();
		refreshLimiterValues();
		resetBands();
		clearFilterSelection();
		eqController.onLimiterSelected();
	}

	private void highlightLimiter() {
		limiterFragment.setLayoutSelected(true);
		if (mode == 4) {
			limiterFragment.setRangeActive(true);
			limiterFragment.setReplyTimeActive(false);
		} else if (mode == 5) {
			limiterFragment.setRangeActive(false);
			limiterFragment.setReplyTimeActive(true);
		}
	}

	private void clearLimiterSelection() {
		limiterFragment.setLayoutSelected(false);
		limiterFragment.setRangeActive(false);
		limiterFragment.setReplyTimeActive(false);
	}

	private void refreshLimiterValues() {
		setLimiterThresholdValue(limiterFragment.getRange());
		setLimiterReplyTimeValue(limiterFragment.getReplyTime());
		updateLabel(mode);
	}

	/**
	 * All three parameters are cleared first; an editMode outside 0 to 2 leaves them all cleared.
	 */
	private void setBandState(int pos, boolean selected, int editMode) {
		bands[pos].setGainSelected(false);
		bands[pos].setFreqSelected(false);
		bands[pos].setQSelected(false);
		if (selected) {
			if (editMode == 0) { // freq
				bands[pos].setFreqSelected(true);
			} else if (editMode == 1) { // gain
				bands[pos].setGainSelected(true);
			} else if (editMode == 2) { // Q
				bands[pos].setQSelected(true);
			}
		}
	}

	/**
	 * Frequencies below 100 show one decimal in Hz, below 1000 whole Hz, below 10000 two decimals
	 * in kHz, otherwise one decimal in kHz; 2500 shows "2.50kHz". String.format uses the default
	 * locale, so the decimal separator can differ.
	 */
	private void updateLabel(int editMode) {
		if (editMode == 1) {
			// gain
			double gainDb = (bandGainRaw - 200.0) / 10.0;
			paramText.setText(String.format("%.1fdB", gainDb));
		} else if (editMode == 0) {
			// freq
			double freq = freqValue;
			if (freq < 100) {
				paramText.setText(String.format("%.1fHz", freq));
			} else if (freq < 1000) {
				paramText.setText(String.format("%dHz", (int) freq));
			} else if (freq < 10000) {
				paramText.setText(String.format("%.2fkHz", freq / 1000));
			} else {
				paramText.setText(String.format("%.1fkHz", freq / 1000));
			}
		} else if (editMode == 2) {
			// Q
			paramText.setText(String.format("%.2f", bandQValue));
		} else if (editMode == 3) {
			// filter freq
			double freq = filterFreqValue;
			// For the high track, anything at or below 20 shows a fixed "20.0Hz"; for the low
			// track, anything at or above 20000 shows a fixed "20.0kHz".
			if (selectedFilter == 1) {
				if (freq <= 20)
				{
					paramText.setText(String.format("20.0Hz"));
				} else if (freq < 100)
				{
					paramText.setText(String.format("%.1fHz", freq));
				} else if (freq < 1000) {
					paramText.setText(String.format("%dHz", (int) freq));
				} else if (freq < 10000) {
					paramText.setText(String.format("%.2fkHz", freq / 1000));
				} else {
					paramText.setText(String.format("%.1fkHz", freq / 1000));
				}
			} else if (selectedFilter == 0) {
				if (freq >= 20000)
				{
					paramText.setText(String.format("20.0kHz"));
				} else if (freq < 100)
				{
					paramText.setText(String.format("%.1fHz", freq));
				} else if (freq < 1000) {
					paramText.setText(String.format("%dHz", (int) freq));
				} else if (freq < 10000) {
					paramText.setText(String.format("%.2fkHz", freq / 1000));
				} else {
					paramText.setText(String.format("%.1fkHz", freq / 1000));
				}
			}
		} else if (editMode == 4) {
			double threshold = DspValueCodec.decodeGain(limiterThreshold);
			paramText.setText(String.format("%.1fdB", threshold));
		} else if (editMode == 5) {
			double time = DspValueCodec.decodeTime(limiterReplyTime);
			paramText.setText(String.format("%.1fms", time));
		}
	}

	/**
	 * The edit fields come from the band track's cached values, and the filter and limiter
	 * selections are cleared so only this band appears selected.
	 */
	private void selectBand(int pos) {
		currentBand = pos;
		highlightBand(pos);
		loadBand(pos);
		clearFilterSelection();
		clearLimiterSelection();
		eqController.onBandSelected(pos);
	}

	private void highlightBand(int pos) {
		resetBands();
		bands[pos].setTrackSelected(true);
		setBandState(pos, true, mode);
	}

	/**
	 * Uses the values cached in the band fragment, not the device, so the reload methods read the
	 * device first and call this afterwards.
	 */
	private void loadBand(int pos) {
		int rawGain = bands[pos].getGainIndex();
		int rawFreq = bands[pos].getFreqIndex();
		int rawQ = bands[pos].getQIndex();
		setGainFromRaw(rawGain);
		setFreqFromRaw(rawFreq);
		setBandQFromRaw(rawQ);
		updateLabel(mode);
	}

	private void selectFilter(int filterPosition) {
		// selectedFilter is set first because the selection and label steps below read it.
		selectedFilter = filterPosition;
		applyFilterSelection();
		refreshFilterLabel();
		resetBands();
		clearLimiterSelection();
		eqController.onFilterSelected(selectedFilter);
	}

}
