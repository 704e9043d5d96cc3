/*
 * Runs the equalizer screen. It turns edits from a child chart fragment, a child setup fragment
 * and two dialogs into parameter writes at device addresses. Each edit is written through
 * paramWriter.writeParameter for the selected channel (currentEq). dispatchChange then repeats the
 * same value, at the address of the same kind, on a pair partner, on the other linked channels and
 * on a slot partner. Current values are read back through BTService.readValue; they drive the band
 * type labels, the bypass cover, the channel radios and the skip-if-equal checks in the default
 * routines. The views are built in onCreateView, but setBtService and setParamWriter must be
 * called before any edit or refresh, because those paths use btService and paramWriter without
 * null checks.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

import android.os.Bundle;
import android.os.Handler;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.dialog.EqFilterDialog;
import com.bravevel.rkeqchart_application_12.dialog.EqFilterListener;
import com.bravevel.rkeqchart_application_12.dialog.MessageDialog;
import com.bravevel.rkeqchart_application_12.dialog.MessageDialogListener;
import com.bravevel.rkeqchart_application_12.dsp.DspAddresses;
import com.bravevel.rkeqchart_application_12.dsp.EqConstants;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;
import com.bravevel.rkeqchart_application_12.service.BTService;
import com.bravevel.rkeqchart_application_12.service.ChannelSlot;

public class EqualizerFragment extends Fragment {
    /**
     * Layout ids of the twelve channel radios in channel order. Position i here becomes
     * trackRadios[i], and a click on it selects channel i.
     */
    private final static int trackRadioIds[] = {
            R.id.rd_ch1,
            R.id.rd_ch2,
            R.id.rd_ch3,
            R.id.rd_ch4,
            R.id.rd_ch5,
            R.id.rd_ch6,
            R.id.rd_ch7,
            R.id.rd_ch8,
            R.id.rd_ch9,
            R.id.rd_ch10,
            R.id.rd_ch11,
            R.id.rd_ch12
    };
    private Button backButton;
    private LinearLayout phlLayout;
    private TextView numberText, typePeakText, typeHighText, typeLowText, bypassCover;
    /**
     * Always twelve entries. Only the first EqConstants.CHANNEL_COUNT stay visible and are
     * cleared, checked or matched in clickListener.
     */
    private RadioButton trackRadios[];
    private ChartFragment chartView;
    private EQSetupFragment setupView;
    private EqFilterDialog filterDialog;
    private MessageDialog messageDialog;
    private BTService btService;
    /**
     * Receives every parameter write and the back click. It is set through setParamWriter and set
     * to null in onDestroy.
     */
    private ChartUpdateListener paramWriter;
    /**
     * Runs the delayed second phase of a confirmed reset. onDestroy removes any task still
     * pending.
     */
    private final Handler resetHandler = new Handler();
    /**
     * selectedBand is the band index for band edits and is set by onBandSelected. side picks the
     * filter for filter edits and dialogs: 0 means low, any other value means high.
     */
    private int selectedBand, side;
    /**
     * Set by showFilterDialog and read later by both filterListener callbacks.
     */
    private int dialogType;
    /**
     * Index of the shown channel. It selects the address table entries and indexes trackRadios.
     */
    private int currentEq = 0;
    /**
     * Each pair flag, when nonzero, makes dispatchChange mirror writes between its two channels.
     * These flags change only through their setters.
     */
    private int pairEnabled01 = 0;
    private int pairEnabled23 = 0;
    private int pairEnabled45 = 0;
    private int pairEnabled67 = 0;
    /**
     * When nonzero, propagateToLinked writes each change to every other channel in
     * EqConstants.LINKED_CHANNELS.
     */
    private int linkEnabled = 0;

    /**
     * Frequency cache filled by loadEq at index BAND_COUNT * eq + band. With 10 bands, channel 2
     * band 3 lands at 23. The fixed size needs BAND_COUNT * CHANNEL_COUNT to be at most 372.
     */
    private int[] cachedValues = new int[372];

    /**
     * Maps a parameter kind on channel eq to its address. Kinds 0 to 3 are per-band tables with a
     * stride of 4, so kind 1 band 2 gives gainAddresses[eq] + 8. Kinds 4 to 9 and 11 ignore band.
     * Callers use 0 freq, 1 gain, 2 Q, 3 band type, 4 low freq, 5 low rate, 6 high freq, 7 high
     * rate, 8 threshold, 9 reply time, 10 release and 11 bypass.
     */
    private int addressOf(int eq, int kind, int band) {
        int address;
        switch (kind) {
            case 0:  address = DspAddresses.freqAddresses[eq] + band * 4; break;
            case 1:  address = DspAddresses.gainAddresses[eq] + band * 4; break;
            case 2:  address = DspAddresses.qAddresses[eq] + band * 4; break;
            case 3:  address = DspAddresses.bandTypeAddresses[eq] + band * 4; break;
            case 4:  address = DspAddresses.lowFreqAddresses[eq]; break;
            case 5:  address = DspAddresses.lowRateAddresses[eq]; break;
            case 6:  address = DspAddresses.highFreqAddresses[eq]; break;
            case 7:  address = DspAddresses.highRateAddresses[eq]; break;
            case 8:  address = DspAddresses.limiterThresholdAddresses[eq]; break;
            case 9:  address = DspAddresses.limiterReplyTimeAddresses[eq]; break;
            case 11: address = DspAddresses.bypassAddresses[eq]; break;
            // Kind 10, sent by the limiter release dialog, resolves here, as does any unlisted
            // kind.
            default: address = DspAddresses.limiterReleaseAddresses[eq]; break;
        }
        return address;
    }

    // Mirrors a parameter change to the paired channel, the linked channels and the slot partner
    private void dispatchChange(int eq, int kind, int band, int value) {
        // -1 means no pair partner. Channels pair as 0/1, 2/3, 4/5 and 6/7 when that pair's flag
        // is nonzero. Channels 8 and above never get a pair partner here.
        int partner = -1;
        switch (eq) {
            case 0: if (pairEnabled01 != 0) partner = 1; break;
            case 1: if (pairEnabled01 != 0) partner = 0; break;
            case 2: if (pairEnabled23 != 0) partner = 3; break;
            case 3: if (pairEnabled23 != 0) partner = 2; break;
            case 4: if (pairEnabled45 != 0) partner = 5; break;
            case 5: if (pairEnabled45 != 0) partner = 4; break;
            case 6: if (pairEnabled67 != 0) partner = 7; break;
            case 7: if (pairEnabled67 != 0) partner = 6; break;
        }
        // The partner receives the identical encoded value at the same kind and band, without any
        // re-encoding.
        if (partner != -1) {
            paramWriter.writeParameter(addressOf(partner, kind, band), value);
        }
        // Channels 4 and 5 never propagate to the linked set, though they still get pair and slot
        // mirroring.
        if (eq != 4 && eq != 5) {
            propagateToLinked(eq, kind, band, value);
        }
        // Slot mirroring ignores the pair and link flags. It is gated only by
        // ChannelSlot.isLinkActive inside sendToPair.
        sendToPair(eq, kind, band, value);
    }

    /**
     * Creates the dialog once, non-cancelable and wired to resetConfirmListener, and shows it only
     * if it is not already added. A repeated call therefore just updates type and text. Because
     * releaseMessageDialog drops the reference, the next call builds a new dialog.
     */
    private void showMessage(int type, String message) {
        if(messageDialog == null) {
            messageDialog = new MessageDialog();
            messageDialog.setListener(resetConfirmListener);
            messageDialog.setCancelable(false);
        }
        if(!messageDialog.isAdded()) {
            messageDialog.show(getFragmentManager(), "message_dialog");
        }
        messageDialog.setType(type);
        messageDialog.setMessage(message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching to the container. bindViews also creates and adds new child
        // fragments, so each view creation builds a fresh chart and setup pair.
        View view = inflater.inflate(R.layout.fragment_eq, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Writes the value at the same kind and band to every entry of LINKED_CHANNELS except eq
     * itself. If eq is not in that list, every listed channel still receives it.
     */
    private void propagateToLinked(int eq, int kind, int band, int value) {
        if (linkEnabled != 0) {
            for (int i = 0; i < EqConstants.LINKED_CHANNELS.length; i++) {
                if (eq != EqConstants.LINKED_CHANNELS[i]) {
                    int address = addressOf(EqConstants.LINKED_CHANNELS[i], kind, band);
                    paramWriter.writeParameter(address, value);
                }
            }
        }
    }

    /**
     * Looks up the controls, routes their clicks to clickListener, fills and hides radios, then
     * attaches the two child fragments.
     */
    private void bindViews(View view) {
        backButton = (Button)view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        phlLayout = (LinearLayout)view.findViewById(R.id.layout_eq_phl);
        numberText = (TextView)view.findViewById(R.id.tv_eq_num);
        typePeakText = (TextView)view.findViewById(R.id.tv_eq_type_p);
        typePeakText.setOnClickListener(clickListener);
        typeHighText = (TextView)view.findViewById(R.id.tv_eq_type_h);
        typeHighText.setOnClickListener(clickListener);
        typeLowText = (TextView)view.findViewById(R.id.tv_eq_type_l);
        typeLowText.setOnClickListener(clickListener);
        bypassCover = (TextView)view.findViewById(R.id.tv_bypass_cover);
        bypassCover.setOnClickListener(clickListener);
        trackRadios = new RadioButton[12];
        // Titles come from track_title by position, so that array needs at least 12 entries or the
        // lookup throws.
        for(int i = 0; i < 12; i++) {
            trackRadios[i] = (RadioButton)view.findViewById(trackRadioIds[i]);
            trackRadios[i].setText(getResources().getStringArray(R.array.track_title)[i]);
            trackRadios[i].setOnClickListener(clickListener);
        }
        // Radios beyond CHANNEL_COUNT are hidden. With a CHANNEL_COUNT of 12 or more, none are.
        for(int i = EqConstants.CHANNEL_COUNT; i < 12; i++) {
            trackRadios[i].setVisibility(View.GONE);
        }

        // Listeners are set before the fragments are added, so callbacks from the chart and setup
        // views reach chartListener and setupListener.
        chartView = new ChartFragment();
        chartView.setEqListener(chartListener);
        setupView = new EQSetupFragment();
        setupView.setEqController(setupListener);
        getChildFragmentManager().beginTransaction()
                .add(R.id.layout_eq_chart, chartView)
                .add(R.id.layout_eq_setup, setupView)
                .commit();

        // Starts on channel 0. btService is still null here, so updateTrackRadios checks only
        // radio 0.
        setCurrentEq(0);
    }

    /**
     * Reads both addresses and writes only when they differ. Only the target is written, with no
     * dispatchChange, so pair, link and slot channels never see these copies.
     */
    private void copyValue(int from, int to) {
        int value = btService.readValue(from);
        if (value != btService.readValue(to)) {
            paramWriter.writeParameter(to, value);
        }
    }

    /**
     * Sends the value to the channel that btService reports as the slot partner of eq, at the same
     * kind and band.
     */
    private void sendToPair(int eq, int kind, int band, int value) {
        if (ChannelSlot.isLinkActive()) {
            int paired = btService.findPairedChannel(eq);
            // findPairedChannel returns -1 when the channel has no slot partner. Nothing is sent then.
            if (paired != -1) {
                int address = addressOf(paired, kind, band);
                paramWriter.writeParameter(address, value);
            }
        }
    }

    public void setParamWriter(ChartUpdateListener writer) {
        this.paramWriter = writer;
    }

    /**
     * Must follow onCreateView, because chartView and setupView only exist once bindViews has run.
     */
    public void setBtService(BTService service) {
        this.btService = service;
        chartView.setBtService(service);
        setupView.setBtService(service);
    }

    /**
     * Delegates to the chart's initChart.
     */
    public void stopChart() {
        chartView.initChart();
    }

    /**
     * Copies every band's freq, gain, Q and type, then the low and high filter freq and rate and
     * the bypass value, from channel from to channel to. Limiter threshold, reply time and release
     * are not part of the copy.
     */
    public void copyEq(int from, int to) {
        for (int i = 0; i < EqConstants.BAND_COUNT; i++) {
            copyValue(DspAddresses.freqAddresses[from] + i * 4, DspAddresses.freqAddresses[to] + i * 4);
            copyValue(DspAddresses.gainAddresses[from] + i * 4, DspAddresses.gainAddresses[to] + i * 4);
            copyValue(DspAddresses.qAddresses[from] + i * 4, DspAddresses.qAddresses[to] + i * 4);
            copyValue(DspAddresses.bandTypeAddresses[from] + i * 4, DspAddresses.bandTypeAddresses[to] + i * 4);
        }
        copyValue(DspAddresses.lowFreqAddresses[from], DspAddresses.lowFreqAddresses[to]);
        copyValue(DspAddresses.lowRateAddresses[from], DspAddresses.lowRateAddresses[to]);
        copyValue(DspAddresses.highFreqAddresses[from], DspAddresses.highFreqAddresses[to]);
        copyValue(DspAddresses.highRateAddresses[from], DspAddresses.highRateAddresses[to]);
        copyValue(DspAddresses.bypassAddresses[from], DspAddresses.bypassAddresses[to]);
    }

    private void refresh() {
    }

    /**
     * Reloads both child views, then the band type labels, bypass cover and radios. All of these
     * read btService, so it must already be set.
     */
    public void refreshAll() {
        chartView.refreshAllCurves();
        setupView.refreshAll();
        updateEqType();
        updateBypassCover();
        updateTrackRadios();
    }

    /**
     * Clears every visible radio and then checks the one for currentEq.
     */
    private void updateTrackRadios() {
        for(int i = 0; i < EqConstants.CHANNEL_COUNT; i++) {
            trackRadios[i].setChecked(false);
        }
        trackRadios[currentEq].setChecked(true);
        // The slot partner is checked too, so two radios can appear selected at once. Before
        // setBtService (the view is built first) only the channel's own radio is checked.
        if (ChannelSlot.isLinkActive() && btService != null) {
            int pairSlot = btService.findPairedChannel(currentEq);
            if (pairSlot != -1) {
                trackRadios[pairSlot].setChecked(true);
            }
        }
    }

    /**
     * Acts only in PEQ mode with a nonzero bypass value, which means not bypassed. The label is
     * 1-based, so selectedBand 2 shows "EQ-3". Type 5 marks High, 6 marks Low, and any other
     * value, including the default 7, marks Peak. Otherwise the labels keep their previous state.
     */
    private void updateEqType() {
        int bypass = btService.readValue(DspAddresses.bypassAddresses[currentEq]);
        if(setupView.isPeqMode() && bypass != 0) {
            numberText.setText(String.format("EQ-%d", selectedBand + 1));
            int typeIndex = btService.readValue(DspAddresses.bandTypeAddresses[currentEq] + (selectedBand * 4));
            typePeakText.setSelected(false);
            typeHighText.setSelected(false);
            typeLowText.setSelected(false);
            if (typeIndex == 5) {
                typeHighText.setSelected(true);
            } else if (typeIndex == 6) {
                typeLowText.setSelected(true);
            } else {
                typePeakText.setSelected(true);
            }
        }
    }

    /**
     * A bypass value of 0 shows the cover, and any other value hides it. The cover is wired to
     * clickListener, which matches none of its branches, so a tap on the cover changes nothing.
     */
    private void updateBypassCover() {
        int bypass = btService.readValue(DspAddresses.bypassAddresses[currentEq]);
        if(bypass == 0) {
            bypassCover.setVisibility(View.VISIBLE);
        } else {
            bypassCover.setVisibility(View.GONE);
        }
    }

    /**
     * Pushes the index to both child views and updates the radios without reloading values. Radio
     * clicks follow this with refreshAll. eq must be valid for trackRadios and for every address
     * table.
     */
    public void setCurrentEq(int eq) {
        currentEq = eq;
        chartView.setEqMode(currentEq);
        setupView.setChannelIndex(currentEq);
        updateTrackRadios();
    }

    /**
     * A radio click selects that channel and reloads everything. The type labels write codes 7
     * (Peak), 5 (High) and 6 (Low) for selectedBand. Back is forwarded to paramWriter.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Matches by identity against visible radios only, so hidden ones can never select a
            // channel.
            for(int i = 0; i < EqConstants.CHANNEL_COUNT; i++) {
                if(v == trackRadios[i]) {
                    setCurrentEq(i);
                    refreshAll();
                    refresh();
                }
            }

            if(v == typePeakText) {
                setBandType(7);//Peak
            } else if(v == typeHighText) {
                setBandType(5);//High
            } else if(v == typeLowText) {
                setBandType(6);//Low
            } else if(v == backButton) {
                paramWriter.onBackClick();
            }
        }
    };

    /**
     * Order per channel: gains are reset and the remaining band defaults written before
     * loadEq reads the frequencies back. The limiter, preset tables and bypass follow.
     */
    public void syncAll() {
        // Channels are processed in index order, each completely before the next. Steps that call
        // dispatchChange can also write to paired, linked and slot channels along the way.
        for(int i = 0; i < EqConstants.CHANNEL_COUNT; i++) {
            resetEq(i);
            writeDefaults(i);
            loadEq(i);
            setLimiterDefaults(i);
            applyPresetTables(i);
            clearBypass(i);
        }
    }

    /**
     * Copies the device's current band frequencies for channel eq into cachedValues.
     */
    private void loadEq(int eq) {
        for(int i = 0; i < EqConstants.BAND_COUNT; i++) {
            int address = DspAddresses.freqAddresses[eq] + (i * 4);
            int value = btService.readValue(address);
            cachedValues[EqConstants.BAND_COUNT * eq + i] = value;
        }
    }

    /**
     * Writes the encoding of 0.0 gain to every band. Bands already at that value are skipped and
     * get no mirroring either.
     */
    private void resetEq(int eq) {
        for(int i = 0; i < EqConstants.BAND_COUNT; i++) {
            int address = DspAddresses.gainAddresses[eq] + (i * 4);
            int value = DspValueCodec.encodeGain(0.0);
            if(btService.readValue(address) != value) {
                paramWriter.writeParameter(address, value);
                dispatchChange(eq, 1, i, value);
            }
        }
    }

    /**
     * For each band, writes the table default freq, the default Q and type 7. Each write happens
     * only if the device value differs, and only actual writes are mirrored.
     */
    private void writeDefaults(int eq) {
        for(int i = 0; i < EqConstants.BAND_COUNT; i++) {
            int address = (i * 4) + DspAddresses.freqAddresses[eq];
            int value;
            // The default freq comes from the band type table, indexed through bandIndexes10 when
            // there are exactly 10 bands and through bandIndexes otherwise.
            if(EqConstants.BAND_COUNT == 10) {
                value = DspValueCodec.encodeFreq(DspValueCodec.bandFreqValues[EqConstants.bandIndexes10[i]]);
            } else {
                value = DspValueCodec.encodeFreq(DspValueCodec.bandFreqValues[EqConstants.bandIndexes[i]]);
            }
            if(btService.readValue(address) != value) {
                paramWriter.writeParameter(address, value);
                dispatchChange(eq, 0, i, value);
            }
            address = DspAddresses.qAddresses[eq] + (i * 4);
            // Same conversion as onQChanged: divide by scale, then truncate with the int cast.
            value = (int)(EqConstants.defaultQIndex / DspValueCodec.scale);
            if(btService.readValue(address) != value) {
                paramWriter.writeParameter(address, value);
                dispatchChange(eq, 2, i, value);
            }
            address = DspAddresses.bandTypeAddresses[eq] + (i * 4);
            // 7 is the code that the Peak label writes through setBandType.
            value = 7;
            if(btService.readValue(address) != value) {
                paramWriter.writeParameter(address, value);
                dispatchChange(eq, 3, i, 7);
            }
        }
    }

    /**
     * Writes threshold 200 and reply time 3 unconditionally and without dispatchChange, so only
     * channel eq receives them. Release time is left as it is.
     */
    private void setLimiterDefaults(int eq) {
        int address = DspAddresses.limiterThresholdAddresses[eq];
        int value = 200;
        paramWriter.writeParameter(address, value);

        address = DspAddresses.limiterReplyTimeAddresses[eq];
        value = 3;
        paramWriter.writeParameter(address, value);
    }

    /**
     * preset is read from the device, so it must be a valid index into all four low and high
     * tables.
     */
    private void applyPresetTables(int eq) {
        // The device's preset selection for this channel picks the row in each low/high table.
        int preset = btService.readValue(DspAddresses.presetSelectAddresses[eq]);
        int address;
        int value;

        // Types go through encodeFreq, while rates are sent as raw codes from their tables.
        value = DspValueCodec.encodeFreq(DspValueCodec.lowFreqValues[preset]);
        address = DspAddresses.lowFreqAddresses[eq];
        if(btService.readValue(address) != value) {
            paramWriter.writeParameter(address, value);
            dispatchChange(eq, 4, 0, value);
        }

        value = DspValueCodec.encodeFreq(DspValueCodec.highFreqValues[preset]);
        address = DspAddresses.highFreqAddresses[eq];
        if(btService.readValue(address) != value) {
            paramWriter.writeParameter(address, value);
            dispatchChange(eq, 6, 0, value);
        }

        // Each of the four writes is skipped when the device already holds the value, and it is
        // mirrored only when written.
        value = DspValueCodec.lowRateCodes[preset];
        address = DspAddresses.lowRateAddresses[eq];
        if(btService.readValue(address) != value) {
            paramWriter.writeParameter(address, value);
            dispatchChange(eq, 5, 0, value);
        }

        value = DspValueCodec.highRateCodes[preset];
        address = DspAddresses.highRateAddresses[eq];
        if(btService.readValue(address) != value) {
            paramWriter.writeParameter(address, value);
            dispatchChange(eq, 7, 0, value);
        }
    }

    /**
     * Always writes 1, the not-bypassed value in onBypassChanged, and always mirrors it, even when
     * the device already holds 1.
     */
    private void clearBypass(int eq) {
        int address = DspAddresses.bypassAddresses[eq];
        int value = 1;
        paramWriter.writeParameter(address, value);
        dispatchChange(eq, 11, 0, 1);
    }

    /**
     * Writes type for selectedBand on currentEq. refreshAll runs before the mirror writes are
     * sent.
     */
    public void setBandType(int type) {
        // selectedBand is set by onBandSelected.
        int address = DspAddresses.bandTypeAddresses[currentEq] + (selectedBand * 4);
        paramWriter.writeParameter(address, type);
        refreshAll();
        dispatchChange(currentEq, 3, selectedBand, type);
    }

    /**
     * Nonzero enables mirroring between channels 0 and 1.
     */
    public void setPairEnabled01(int enabled) {
        this.pairEnabled01 = enabled;
    }

    /**
     * Nonzero enables mirroring between channels 2 and 3.
     */
    public void setPairEnabled23(int enabled) {
        this.pairEnabled23 = enabled;
    }

    /**
     * Nonzero enables mirroring between channels 4 and 5.
     */
    public void setPairEnabled45(int enabled) {
        this.pairEnabled45 = enabled;
    }

    @Override
    public void onDestroy() {
        // Removing pending tasks first stops the delayed reset from running against a destroyed
        // fragment. After paramWriter is cleared, no write path may run.
        resetHandler.removeCallbacksAndMessages(null);
        paramWriter = null;
        super.onDestroy();
    }

    /**
     * Nonzero enables mirroring between channels 6 and 7.
     */
    public void setPairEnabled67(int enabled) {
        this.pairEnabled67 = enabled;
    }

    /**
     * Nonzero turns on propagation to LINKED_CHANNELS.
     */
    public void setLinkEnabled(int enabled) {
        this.linkEnabled = enabled;
    }

    private void showFilterDialog(int type) {
        // dialogType must be set before the dialog is shown, because onFillItems and
        // onItemSelected both branch on it. 0 is the filter type list, 1 the rate list, 2 the
        // limiter release list.
        dialogType = type;
        if(filterDialog == null) {
            filterDialog = new EqFilterDialog();
            filterDialog.setListener(filterListener);
        }
        // A dialog that is already showing is left up, but it has still taken the new dialogType.
        if(!filterDialog.isAdded()) {
            filterDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    /**
     * Dismisses and drops the dialog, so the next showFilterDialog builds a new one.
     */
    private void releaseFilterDialog() {
        if(filterDialog != null) {
            filterDialog.dismiss();
            filterDialog = null;
        }
    }

    /**
     * Copies channel eq to every other channel in LINKED_CHANNELS. copyEq bypasses dispatchChange,
     * so none of these copies is mirrored further.
     */
    public void copyToOthers(int eq) {
        for (int i = 0; i < EqConstants.LINKED_CHANNELS.length; i++) {
            if (eq != EqConstants.LINKED_CHANNELS[i]) {
                copyEq(eq, EqConstants.LINKED_CHANNELS[i]);
            }
        }
    }

    /**
     * Chart drags go to selectedBand on currentEq, or to the low or high filter picked by side.
     * The setup view is reloaded before mirroring.
     */
    ChartChangeListener chartListener = new ChartChangeListener() {
        @Override
        public void onFreqChanged(int value) {
            int address = DspAddresses.freqAddresses[currentEq] + (selectedBand * 4);
            paramWriter.writeParameter(address, value);
            setupView.reloadBandFreq();
            refresh();
            dispatchChange(currentEq, 0, selectedBand, value);
        }

        @Override
        public void onGainChanged(int value) {
            int address = DspAddresses.gainAddresses[currentEq] + (selectedBand * 4);
            paramWriter.writeParameter(address, value);
            setupView.reloadBandGain();
            dispatchChange(currentEq, 1, selectedBand, value);
        }

        @Override
        public void onFilterFreqChanged(int value) {
            if(side == 0) {
                int address = DspAddresses.lowFreqAddresses[currentEq];
                paramWriter.writeParameter(address, value);
                setupView.reloadFilterFreq();
                dispatchChange(currentEq, 4, 0, value);
            } else {
                int address = DspAddresses.highFreqAddresses[currentEq];
                paramWriter.writeParameter(address, value);
                setupView.reloadFilterFreq();
                dispatchChange(currentEq, 6, 0, value);
            }
        }
    };

    /**
     * Setup view edits write to currentEq and then refresh the chart. The click callbacks set side
     * or open dialogs.
     */
    EqControlListener setupListener = new EqControlListener() {
        @Override
        public void onLimiterReleaseClick() {
            showFilterDialog(2);
        }

        @Override
        public void onFreqChanged(int value) {
            int address = DspAddresses.freqAddresses[currentEq] + (selectedBand * 4);
            paramWriter.writeParameter(address, value);
            chartView.refreshSelectedChannel();
            refresh();
            dispatchChange(currentEq, 0, selectedBand, value);
        }

        @Override
        public void onBypassChanged(boolean bypassed) {
            int address = DspAddresses.bypassAddresses[currentEq];
            // Bypassed writes 0 and not bypassed writes 1, which updateBypassCover turns into a shown
            // or hidden cover.
            int value = bypassed ? 0 : 1;
            paramWriter.writeParameter(address, value);
            dispatchChange(currentEq, 11, 0, value);
            refreshAll();
        }

        @Override
        public void onLimiterSelected() {
            chartView.deselectAllChannels();
            chartView.deselectAllFilters();
            updateEqType();
        }

        @Override
        public void onGainChanged(int value) {
            int address = DspAddresses.gainAddresses[currentEq] + (selectedBand * 4);
            paramWriter.writeParameter(address, value);
            chartView.refreshSelectedChannel();
            dispatchChange(currentEq, 1, selectedBand, value);
        }

        @Override
        public void onResetClick() {
            // Opens the reset confirmation, which resetConfirmListener handles.
            showMessage(0, getResources().getString(R.string.eq_reset_title));
        }

        // value is divided by DspValueCodec.scale and truncated. Both the write and the mirror use
        // that same truncated integer.
        @Override
        public void onQChanged(int value) {
            int address = DspAddresses.qAddresses[currentEq] + (selectedBand * 4);
            double rawValue = value / DspValueCodec.scale;
            paramWriter.writeParameter(address, (int)rawValue);
            chartView.refreshSelectedChannel();
            dispatchChange(currentEq, 2, selectedBand, (int)rawValue);
        }

        // Filter selection is cleared before the band is selected, so only one kind of chart
        // selection is active. updateEqType then shows the new band's type.
        @Override
        public void onBandSelected(int value) {
            chartView.deselectAllFilters();
            selectedBand = value;
            chartView.selectChannel(selectedBand);
            updateEqType();
        }

        @Override
        public void onLowFilterFreqChanged(int value) {
            int address = DspAddresses.lowFreqAddresses[currentEq];
            paramWriter.writeParameter(address, value);
            chartView.refreshSelectedFilter();
            dispatchChange(currentEq, 4, 0, value);
        }

        @Override
        public void onHighFilterFreqChanged(int value) {
            int address = DspAddresses.highFreqAddresses[currentEq];
            paramWriter.writeParameter(address, value);
            chartView.refreshSelectedFilter();
            dispatchChange(currentEq, 6, 0, value);
        }

        @Override
        public void onFilterTypeClick(int value) {
            // side must be set before showFilterDialog, because onFillItems and onItemSelected
            // read it.
            side = value;
            chartView.selectFilter(side);
            chartView.refreshSelectedFilter();
            showFilterDialog(0);
        }

        @Override
        public void onFilterRateClick(int value) {
            side = value;
            chartView.selectFilter(side);
            chartView.refreshSelectedFilter();
            showFilterDialog(1);
        }

        // Unlike the type and rate clicks, this clears band selection on the chart and opens no
        // dialog.
        @Override
        public void onFilterSelected(int value) {
            side = value;
            chartView.deselectAllChannels();
            chartView.selectFilter(side);
            chartView.refreshSelectedFilter();
            updateEqType();
        }

        @Override
        public void onThresholdChanged(int value) {
            int address = DspAddresses.limiterThresholdAddresses[currentEq];
            paramWriter.writeParameter(address, value);
            dispatchChange(currentEq, 8, 0, value);
        }

        @Override
        public void onReplyTimeChanged(int value) {
            int address = DspAddresses.limiterReplyTimeAddresses[currentEq];
            paramWriter.writeParameter(address, value);
            dispatchChange(currentEq, 9, 0, value);
        }

        @Override
        public void onPeqModeChanged(int value) {
            chartView.setChartMode(value);
        }
    };

    /**
     * Fills and handles the filter type, rate and limiter release lists, branching on dialogType
     * and side.
     */
    EqFilterListener filterListener = new EqFilterListener() {
        @Override
        public void onFillItems() {
            switch (dialogType) {
                case 0:
                    if(side == 0) {
                        filterDialog.setTitle(getResources().getString(R.string.filter_l_type));
                    } else {
                        filterDialog.setTitle(getResources().getString(R.string.filter_h_type));
                    }
                    // Items are set by array position, and onItemSelected later receives that same
                    // position as value.
                    for(int i = 0; i < getResources().getStringArray(R.array.filter_type).length; i++) {
                        filterDialog.setItem(i, getResources().getStringArray(R.array.filter_type)[i]);
                    }
                    break;
                case 1:
                    if(side == 0) {
                        filterDialog.setTitle(getResources().getString(R.string.filter_l_rate));
                    } else {
                        filterDialog.setTitle(getResources().getString(R.string.filter_h_rate));
                    }
                    for(int i = 0; i < getResources().getStringArray(R.array.filter_rate).length; i++) {
                        filterDialog.setItem(i, getResources().getStringArray(R.array.filter_rate)[i]);
                    }
                    break;
                case 2:
                    filterDialog.setTitle(getResources().getString(R.string.limiter_release_time));
                    for(int i = 0; i < getResources().getStringArray(R.array.limiter_releasetime).length; i++) {
                        filterDialog.setItem(i, getResources().getStringArray(R.array.limiter_releasetime)[i]);
                    }
                    break;
            }
        }

        @Override
        public void onItemSelected(int value) {
            // The chosen position is turned into a device code, written to currentEq, mirrored,
            // and then the dialog is closed.
            switch (dialogType) {
                case 0:
                case 1: {
                    if(side == 0) {
                        int type = setupView.getFilterLowType();
                        int rate = setupView.getFilterLowSlope();
                        if(dialogType == 0) {
                            type = value;
                        } else {
                            rate = value;
                        }
                        // dialogType 0 replaces the type index and 1 replaces the rate index;
                        // the other is kept from the setup view. The two combine into one table
                        // index. If offsetByFilterType[type] were 8 and rate were 3, entry 11 would be
                        // sent.
                        rate = DspValueCodec.offsetByFilterType[type] + rate;
                        int address = DspAddresses.lowRateAddresses[currentEq];
                        // The low side takes its code from LOW_FILTER_CODES, the high side from
                        // HIGH_FILTER_CODES. Both are written to the rate addresses.
                        int code = DspValueCodec.LOW_FILTER_CODES[rate];
                        paramWriter.writeParameter(address, code);
                        dispatchChange(currentEq, 5, 0, code);
                    } else {
                        int type = setupView.getFilterHighType();
                        int rate = setupView.getFilterHighSlope();
                        if(dialogType == 0) {
                            type = value;
                        } else {
                            rate = value;
                        }
                        // Mirrors the low branch: the combined index selects from
                        // HIGH_FILTER_CODES and goes to the high rate address.
                        rate = DspValueCodec.offsetByFilterType[type] + rate;
                        int address = DspAddresses.highRateAddresses[currentEq];
                        int code = DspValueCodec.HIGH_FILTER_CODES[rate];
                        paramWriter.writeParameter(address, code);
                        dispatchChange(currentEq, 7, 0, code);
                    }
                    break;
                }
                // value indexes limiterReleaseCodes. Kind 10 reaches the limiter release address
                // through the default branch of addressOf.
                case 2: {
                    int address = DspAddresses.limiterReleaseAddresses[currentEq];
                    int code = DspValueCodec.limiterReleaseCodes[value];
                    paramWriter.writeParameter(address, code);
                    dispatchChange(currentEq, 10, 0, code);
                    break;
                }
            }
            // Views are refreshed before the dialog is dismissed and its reference dropped.
            refreshAll();
            releaseFilterDialog();
        }
    };

    /**
     * Handles the result of the reset confirmation opened by onResetClick.
     */
    MessageDialogListener resetConfirmListener = new MessageDialogListener() {
        @Override
        public void onResult(int action, boolean enable) {
            // The dialog is released first, whatever the action or answer.
            releaseMessageDialog();
            // Only action 0 with enable set resets. Bypass is forced to 1 and mirrored before the
            // gain reset. The remaining defaults follow after a 2000 ms delay.
            if(action == 0 && enable) {
                int bypass = btService.readValue(DspAddresses.bypassAddresses[currentEq]);
                if(bypass == 0) {
                    paramWriter.writeParameter(DspAddresses.bypassAddresses[currentEq], 1);
                }
                // The bypass mirror is sent even when no local write was needed.
                dispatchChange(currentEq, 11, 0, 1);
                resetEq(currentEq);
                // currentEq is read when the runnable fires, not when it is posted. Switching
                // channels within the 2000 ms therefore applies the defaults to the newly selected
                // channel. The task is dropped if the fragment is destroyed first.
                resetHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        writeDefaults(currentEq);
                        loadEq(currentEq);
                        refreshAll();
                        refresh();
                    }
                }, 2000);
            }
        }
    };

    /**
     * Dismisses the message dialog and drops the reference, so the next showMessage creates a
     * fresh one.
     */
    private void releaseMessageDialog() {
        if(messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }
}
