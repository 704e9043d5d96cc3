/*
 * Drives a settings screen for up to twelve output tracks: each track is shown by a child
 * ChannelFragment with its own mute toggle, and a delay area holds a draggable tracer. Values are
 * read from btService.readValue by DSP address and written only through
 * audioController.onValueChanged, after which the matching refresh method reads the address back
 * into the views. Gain, delay, routing and link choices go through two reused dialogs whose
 * listeners act on selectedTrack, so each click handler sets selectedTrack before a dialog opens.
 * A gain or mute change on one track is copied to its fixed pair, to EqConstants.linkedTracks and
 * to the ChannelSlot partner, depending on link flags and modes set from outside. setBtService and
 * setAudioController must be called before any refresh or user action, since both are used without
 * null checks.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

import android.os.Bundle;
import android.os.Handler;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.config.DspAddresses;
import com.bravevel.rkeqchart_application_12.config.EqConstants;
import com.bravevel.rkeqchart_application_12.dialog.EqFilterDialog;
import com.bravevel.rkeqchart_application_12.dialog.EqFilterListener;
import com.bravevel.rkeqchart_application_12.dialog.GainDialog;
import com.bravevel.rkeqchart_application_12.dialog.GainListener;
import com.bravevel.rkeqchart_application_12.service.BTService;
import com.bravevel.rkeqchart_application_12.service.ChannelSlot;
import com.bravevel.rkeqchart_application_12.util.AppLog;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;
import com.bravevel.rkeqchart_application_12.util.PreferenceStore;
import com.bravevel.rkeqchart_application_12.view.DelayView;
import com.bravevel.rkeqchart_application_12.view.DelayViewListener;

public class GeneralFragment extends Fragment {

    private static final String TAG = "GeneralFragment";

    /**
     * Index of the track that the dialogs and listeners act on. Every ChannelListener callback
     * sets it to the clicked index first, and refreshSelection highlights it.
     */
    private int selectedTrack = 0;



    /**
     * Pair-link flags, where any non-zero value counts as linked. applyChange mirrors a change
     * between tracks 0 and 1 when frontLinked is set, 2 and 3 for rearLinked, 4 and 5 for
     * sideLinked, and 6 and 7 for subLinked. A non-zero linkMode makes propagateChange copy mute
     * and gain to every track in EqConstants.linkedTracks.
     */
    private int frontLinked = 0;
    private int rearLinked = 0;
    private int sideLinked = 0;
    private int subLinked = 0;
    private int linkMode = 0;

    /**
     * Parallel tables indexed by track 0..11: slot i's container layout, the layout that receives
     * ChannelFragment i, and its mute button all sit at position i, so the three tables must stay
     * in the same order.
     */
    private static final int[] trackLayoutIds = { R.id.layout_track_1,
            R.id.layout_track_2, R.id.layout_track_3, R.id.layout_track_4,
            R.id.layout_track_5, R.id.layout_track_6, R.id.layout_track_7,
            R.id.layout_track_8, R.id.layout_track_9, R.id.layout_track_10,
            R.id.layout_track_11, R.id.layout_track_12 };

    private static final int[] channelLayoutIds = { R.id.layout_track_fl,
            R.id.layout_track_fr, R.id.layout_track_rl, R.id.layout_track_rr,
            R.id.layout_track_ml, R.id.layout_track_mr, R.id.layout_track_bl,
            R.id.layout_track_br, R.id.layout_track_el, R.id.layout_track_er,
            R.id.layout_track_gl, R.id.layout_track_gr };

    private static final int[] channelMuteIds = { R.id.btn_spk_mute_fl,
            R.id.btn_spk_mute_fr, R.id.btn_spk_mute_rl, R.id.btn_spk_mute_rr,
            R.id.btn_spk_mute_ml, R.id.btn_spk_mute_mr, R.id.btn_spk_mute_bl,
            R.id.btn_spk_mute_br, R.id.btn_spk_mute_el, R.id.btn_spk_mute_er,
            R.id.btn_spk_mute_gl, R.id.btn_spk_mute_gr };

    /**
     * Two unit selectors; the chosen index is stored in delayUnit and passed to every
     * ChannelFragment.setDelay call.
     */
    private static final int[] delayUnitIds = { R.id.tv_delay_unit_ms,
            R.id.tv_delay_unit_mm  };


    /**
     * Sized to 12 in initViews regardless of CHANNEL_COUNT; refreshAll, the click loop and the
     * selection loop only cover the first CHANNEL_COUNT entries.
     */
    private LinearLayout[] trackLayouts;
    private ToggleButton[] trackMuteButtons;
    private ChannelFragment[] trackControls;

    private DelayView delayView;
    private ImageView carImage;
    private LinearLayout delayViewContainer;

    private TextView customDelayText;
    private TextView moveDelayText;
    private Button resetButton;
    private TextView[] delayUnitViews;
    private ToggleButton linkToggle;
    /**
     * Index into delayUnitViews. It is loaded from the "delay_unit" preference (default 0) and
     * saved again whenever the user picks a unit.
     */
    private int delayUnit;
    /**
     * gainDialog serves both gain editing (mode 0) and delay editing (mode 1). routerDialog serves
     * both the router list (dialogType 0) and the link direction choice (dialogType 1), and it is
     * dropped after each selection.
     */
    private GainDialog gainDialog;
    private EqFilterDialog routerDialog;

    private BTService btService;

    /**
     * Both routerListener callbacks branch on this value: 0 means routing and 1 means link
     * direction.
     */
    private int dialogType;

    /**
     * The only write path to device values in this class; onDestroy clears it.
     */
    private ValueListener audioController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view.
        // initViews runs before the return, so the child fragments are queued in the same call.
        View v = inflater.inflate(R.layout.fragment_general, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Receives every value this screen changes as (address, value) pairs. onReleased is also
     * called on it after a link direction is chosen.
     */
    public void setAudioController(ValueListener controller) {
        this.audioController = controller;

    }

    public void setBtService(BTService service) {
        this.btService = service;
    }

    /**
     * Re-reads gain, delay, mute, phase and route for each visible track from btService. It then
     * reapplies the selection highlight, which also depends on the current link state.
     */
    public void refreshAll() {
        for (int i = 0; i < EqConstants.CHANNEL_COUNT; i++) {
            refreshGain(i);
            refreshDelay(i);
            refreshMute(i);
            refreshPhase(i);
            refreshRouter(i);
        }
        refreshSelection();
    }

    /**
     * Copies the whole gain word unconditionally, including the phase flag that shares its
     * address; mute is written only when source and target differ. Delay and route are not copied,
     * and no view is refreshed here.
     */
    public void copyTrackSettings(int fromIndex, int toIndex) {
        int fromGainAddr = DspAddresses.gainAddresses[fromIndex];
        int toGainAddr = DspAddresses.gainAddresses[toIndex];
        copyGain(fromGainAddr, toGainAddr);

        int fromMuteAddr = DspAddresses.muteAddresses[fromIndex];
        int toMuteAddr = DspAddresses.muteAddresses[toIndex];
        copyMute(fromMuteAddr, toMuteAddr);
    }

    /**
     * Clears the link in three places that must agree: the toggle, ChannelSlot's link mode, and
     * the router buttons that were disabled when a link direction was chosen.
     */
    public void disableLink() {
        linkToggle.setChecked(false);
        ChannelSlot.setLinkMode(0);

        for (int i = 0; i < EqConstants.CHANNEL_COUNT; i++)
            trackControls[i].setRouterEnabled(true);
    }

    /**
     * Plain setters; the new values only take effect on the next applyChange or propagateChange.
     */
    public void setFrontLinked(int v) {
        frontLinked = v;
    }

    public void setRearLinked(int v) {
        rearLinked = v;
    }

    public void setSideLinked(int v) {
        sideLinked = v;
    }

    public void setSubLinked(int v) {
        subLinked = v;
    }

    public void setLinkMode(int v) {
        linkMode = v;
    }

    @Override
    public void onDestroy() {

        // The tracer position is saved before audioController is released. onViewInitialized
        // restores it from the same keys.
        PreferenceStore.put(getActivity(), "app_data", "delay_view_x",
                delayView.getDelayTracerX());
        PreferenceStore.put(getActivity(), "app_data", "delay_view_y",
                delayView.getDelayTracerY());

        audioController = null;
        super.onDestroy();
    }

    /**
     * Creates the dialog lazily and wires gainListener only once. Callers configure it afterwards
     * with updateGainDialog or showDelayDialog, and both of those assume gainDialog is no longer
     * null.
     */
    private void showGainDialog() {
        if (gainDialog == null) {
            gainDialog = new GainDialog();
            gainDialog.setListener(gainListener);
        }

        // Reuses one dialog instance and skips the call when isAdded() is true, so repeated clicks do
        // not open it twice.
        if (!gainDialog.isAdded()) gainDialog.show(getFragmentManager(), "dialog_style");

    }

    /**
     * The title is the gain label followed by the track's name from R.array.track_title. A stored
     * level above 40 is shown with 40 removed, which reverses onGainChanged: stored level 45 shows
     * as 5, while 40 or lower is shown unchanged.
     */
    private void updateGainDialog() {
        gainDialog.setMode(0);
        gainDialog.setTitle(getResources().getString(R.string.gain_title) +
                getResources().getStringArray(R.array.track_title)[selectedTrack]);

        int uGain = DspValueCodec.decodeLevel(btService.readValue(DspAddresses.gainAddresses[selectedTrack]));
        int gain = uGain > 40 ? uGain - 40 : uGain;
        gainDialog.setGain(gain);
    }

    /**
     * Switches the shared dialog to delay mode and loads the raw delay value for selectedTrack. It
     * does not show the dialog itself, so showGainDialog must run first.
     */
    private void showDelayDialog() {
        gainDialog.setMode(1);
        gainDialog.setTitle(getResources().getString(R.string.delay_title) +
                getResources().getStringArray(R.array.track_title)[selectedTrack]);

        int delay =  btService.readValue(DspAddresses.delayAddresses[selectedTrack]);
        gainDialog.setDelay(delay);
    }

    /**
     * dialogType is set before anything else because both routerListener callbacks read it.
     */
    private void showRouterDialog(int type) {
        dialogType = type;

        if (routerDialog == null) {
            routerDialog = new EqFilterDialog();
            routerDialog.setListener(routerListener);
        }

        if (!routerDialog.isAdded()) routerDialog.show(getFragmentManager(), "dialog_style");
    }

    /**
     * Nulling the reference makes the next showRouterDialog create a new instance.
     */
    private void dismissRouterDialog() {
        if (routerDialog != null) {
            routerDialog.dismiss();
            routerDialog = null;
        }
    }

    /**
     * Handles both uses of the router dialog, keyed by dialogType.
     */
    EqFilterListener routerListener = new EqFilterListener() {
        @Override
        public void onFillItems() {
            switch (dialogType) {
                case 0: {
                    // routeState[r] says whether route r may still be chosen for selectedTrack. It
                    // starts all true, and each other track's current route removes options.
                    // Stored routes must lie in 0..24 because they index this array directly.
                    boolean [] routeState = new boolean[25];
                    for (int i = 0; i < 25; i++) {
                        routeState[i] = true;
                    }

                    for (int i = 0; i < EqConstants.CHANNEL_COUNT; i++) {
                        if (selectedTrack != i) {
                            int outRoute = btService.readValue(DspAddresses.routeAddresses[i]);

                            // Route 0 is never marked as taken, and no case below clears index 0,
                            // so any number of tracks can share it.
                            if (outRoute != 0) routeState[outRoute] = false;

                            // Each route in use also blocks the routes listed for it. For example,
                            // another track on route 6 makes routes 1 to 5 unavailable, and a
                            // track on route 1 blocks 4 and 6 as well as 1. Routes 13 to 24 form
                            // groups of three: the third route blocks the first two, and each of
                            // the first two blocks the third.
                            switch (outRoute) {
                                case 1:
                                    routeState[4] = false;
                                    routeState[6] = false;
                                    break;
                                case 2:
                                    routeState[4] = false;
                                    routeState[5] = false;
                                    routeState[6] = false;
                                    break;
                                case 3:
                                    routeState[5] = false;
                                    routeState[6] = false;
                                    break;
                                case 4:
                                    routeState[1] = false;
                                    routeState[2] = false;
                                    routeState[6] = false;
                                    break;
                                case 5:
                                    routeState[3] = false;
                                    routeState[2] = false;
                                    routeState[6] = false;
                                    break;
                                case 6:
                                    routeState[1] = false;
                                    routeState[2] = false;
                                    routeState[3] = false;
                                    routeState[4] = false;
                                    routeState[5] = false;
                                    break;
                                case 7:
                                    routeState[10] = false;
                                    routeState[12] = false;
                                    break;
                                case 8:
                                    routeState[10] = false;
                                    routeState[11] = false;
                                    routeState[12] = false;
                                    break;
                                case 9:
                                    routeState[11] = false;
                                    routeState[12] = false;
                                    break;
                                case 10:
                                    routeState[7] = false;
                                    routeState[8] = false;
                                    routeState[12] = false;
                                    break;
                                case 11:
                                    routeState[9] = false;
                                    routeState[8] = false;
                                    routeState[12] = false;
                                    break;
                                case 12:
                                    routeState[7] = false;
                                    routeState[8] = false;
                                    routeState[9] = false;
                                    routeState[10] = false;
                                    routeState[11] = false;
                                    break;
                                case 13:
                                    routeState[15] = false;
                                    break;
                                case 14:
                                    routeState[15] = false;
                                    break;
                                case 15:
                                    routeState[13] = false;
                                    routeState[14] = false;
                                    break;
                                case 16:
                                    routeState[18] = false;
                                    break;
                                case 17:
                                    routeState[18] = false;
                                    break;
                                case 18:
                                    routeState[16] = false;
                                    routeState[17] = false;
                                    break;
                                case 19:
                                    routeState[21] = false;
                                    break;
                                case 20:
                                    routeState[21] = false;
                                    break;
                                case 21:
                                    routeState[19] = false;
                                    routeState[20] = false;
                                    break;
                                case 22:
                                    routeState[24] = false;
                                    break;
                                case 23:
                                    routeState[24] = false;
                                    break;
                                case 24:
                                    routeState[22] = false;
                                    routeState[23] = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // The title is the track name followed by the router label.
                    routerDialog.setTitle(getResources().getStringArray(R.array.track_title)[selectedTrack] +
                            getResources().getString(R.string.ch_router_title));

                    // Adds one dialog row per entry of R.array.ch_router_item; that array must not
                    // exceed 25 entries because the same index reads routeState. Rows 1, 13, 19
                    // and 22 start sections headed front, rear, center and subwoofer, and each row
                    // receives its routeState entry as the last argument.
                    for (int i = 0; i < getResources().getStringArray(R.array.ch_router_item).length; i++)
                        switch (i) {
                            case 1:
                                routerDialog.addSectionItem(i, getResources().getStringArray(R.array.ch_router_item)[i],
                                        getResources().getString(R.string.ch_router_front), routeState[i] == true);
                                break;
                            case 13:
                                routerDialog.addSectionItem(i, getResources().getStringArray(R.array.ch_router_item)[i],
                                        getResources().getString(R.string.ch_router_rear), routeState[i] == true);
                                break;
                            case 19:
                                routerDialog.addSectionItem(i, getResources().getStringArray(R.array.ch_router_item)[i],
                                        getResources().getString(R.string.ch_router_center), routeState[i] == true);
                                break;
                            case 22:
                                routerDialog.addSectionItem(i, getResources().getStringArray(R.array.ch_router_item)[i],
                                        getResources().getString(R.string.ch_router_subwoofer), routeState[i] == true);
                                break;
                            default:
                                routerDialog.addItem(i, getResources().getStringArray(R.array.ch_router_item)[i], routeState[i] == true);
                                break;
                        }
                }
                break;
                // Two link directions are offered; onItemSelected maps positions 0 and 1 to link
                // modes 1 and 2.
                case 1:
                    routerDialog.setTitle(getResources().getString(R.string.link_title));
                    routerDialog.setItem(0, getResources().getString(R.string.link_l_to_r));
                    routerDialog.setItem(1, getResources().getString(R.string.link_r_to_l));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onItemSelected(int pos) {
            switch (dialogType) {
                case 0:
                    // The route, route delay and route gain writes are bracketed by
                    // setTrackUpdating(true) and setTrackUpdating(false) for this track, so the
                    // three writes form one update.
                    btService.setTrackUpdating(selectedTrack, true);

                    int routeAdr = DspAddresses.routeAddresses[selectedTrack];
                    audioController.onValueChanged(routeAdr, pos); // route

                    // The delay and gain that belong to route pos come from
                    // DspValueCodec.routerDelays and routerGains at the same index, encoded with
                    // the flag argument false. pos must therefore be a valid index into both
                    // tables.
                    int delay = DspValueCodec.encodeLevel(false, DspValueCodec.routerDelays[pos]);
                    int delayAdr = DspAddresses.routeDelayAddresses[selectedTrack];
                    audioController.onValueChanged(delayAdr, delay); // delay


                    int gain = DspValueCodec.encodeLevel(false, DspValueCodec.routerGains[pos]);
                    int gainAdr = DspAddresses.routeGainAddresses[selectedTrack];
                    audioController.onValueChanged(gainAdr, gain); // gain

                    btService.setTrackUpdating(selectedTrack, false);

                    refreshRouter(selectedTrack);
                    break;

                case 1:
                    // The toggle is checked only here, after a direction is picked. The click
                    // handler unchecks it before showing the dialog, so closing the dialog without
                    // a choice leaves the toggle unchecked.
                    linkToggle.setChecked(true);

                    switch (pos) {
                        case 0:
                            ChannelSlot.setLinkMode(1);
                            break;
                        case 1:
                            ChannelSlot.setLinkMode(2);
                            break;
                        default:
                            break;
                    }
                    // Router buttons stay disabled while a link mode is set; disableLink turns them
                    // back on.
                    for (int i = 0; i < EqConstants.CHANNEL_COUNT; i++)
                        trackControls[i].setRouterEnabled(false);

                    audioController.onReleased();
                    break;
                default:
                    break;
            }

            // Runs after either branch, so the router dialog is closed and forgotten after every
            // selection.
            dismissRouterDialog();
        }
    };

    /**
     * Receives edits from the shared GainDialog for selectedTrack, in whichever mode the dialog
     * was opened.
     */
    GainListener gainListener = new GainListener() {
        @Override
        public void onGainChanged(int gain) {
            // Reverses the display offset used in refreshGain: a positive dialog value of 5 is
            // stored as level 45, while 0 and negative values are stored unchanged.
            if (gain > 0) gain += 40;

            int gainAdr = DspAddresses.gainAddresses[selectedTrack];
            // The phase flag shares the gain word, so the flag is read from the current value and
            // re-encoded with the new level, which leaves phase as it was.
            int uGain = DspValueCodec.encodeLevel(
                    DspValueCodec.decodeFlag(btService.readValue(gainAdr)), gain);

            audioController.onValueChanged(gainAdr, uGain); // gain
            refreshGain(selectedTrack);

            // uGain carries this track's phase flag. The pair written by applyChange and
            // propagateChange keeps its own flag, whereas applyToLinked writes the word as is.
            applyChange(selectedTrack, 1, uGain);
        }

        // Writes the raw dialog value without encoding, and only to selectedTrack. applyChange is
        // not called, so no linked track follows the change.
        @Override
        public void onDelayChanged(int delay) {
            int delayAdr = DspAddresses.delayAddresses[selectedTrack];
            audioController.onValueChanged(delayAdr, delay); // delay
            refreshDelay(selectedTrack);
        }
    };

    /**
     * Callbacks from the child ChannelFragments; each one first makes the clicked track current
     * and redraws the highlight.
     */
    ChannelListener trackListener = new ChannelListener() {
        @Override
        public void onGainClick(int index) {
            selectedTrack = index;
            refreshSelection();
            showGainDialog();
            // updateGainDialog needs the instance that showGainDialog creates, so these two calls
            // must stay in this order.
            updateGainDialog();
        }

        @Override
        public void onDelayClick(int index) {
            selectedTrack = index;
            refreshSelection();
            showGainDialog();
            showDelayDialog();
        }

        @Override
        public void onPhaseToggled(int index, boolean phase) {
            selectedTrack = index;
            refreshSelection();

            // Phase lives in the same word as gain, so the phase toggle writes to the gain
            // address: the current level is kept and only the flag changes. For example, stored
            // level 45 with phase off becomes level 45 with phase on.
            int phaseAdr = DspAddresses.gainAddresses[index];
            int gain = DspValueCodec.decodeLevel(btService
                    .readValue(phaseAdr));

            int uGain = DspValueCodec.encodeLevel(phase, gain);

            audioController.onValueChanged(phaseAdr, uGain); // phase
            // Propagated as a gain change (cmd 1), so linked tracks are affected the same way as
            // in onGainChanged.
            applyChange(selectedTrack, 1, uGain);
        }

        @Override
        public void onRouterClick(int index) {
            selectedTrack = index;
            refreshSelection();
            showRouterDialog(0);
        }
    };

    /**
     * Mirrors a change already written to sourceIndex onto related tracks in three independent
     * steps: the fixed pair chosen by the side flags, the linkedTracks group through
     * propagateChange, and the ChannelSlot partner through applyToLinked. val is the same value
     * that was written to the source.
     */
    private void applyChange(int sourceIndex, int cmd, int val) {
        //0 mute 1 gain 2 delay

        int trackIndex = -1;

        // Tracks pair as 0 with 1, 2 with 3, 4 with 5 and 6 with 7, and each pair is gated by its
        // own flag. Sources 8 and above never get a pair, so trackIndex stays -1. For example,
        // sourceIndex 3 with rearLinked 1 gives trackIndex 2.
        switch (sourceIndex) {
            case 0:
                if (frontLinked != 0) trackIndex = 1;
                break;
            case 1:
                if (frontLinked != 0) trackIndex = 0;
                break;
            case 2:
                if (rearLinked != 0) trackIndex = 3;
                break;
            case 3:
                if (rearLinked != 0) trackIndex = 2;
                break;
            case 4:
                if (sideLinked != 0) trackIndex = 5;
                break;
            case 5:
                if (sideLinked != 0) trackIndex = 4;
                break;
            case 6:
                if (subLinked != 0) trackIndex = 7;
                break;
            case 7:
                if (subLinked != 0) trackIndex = 6;
                break;
            default:
                break;
        }

        if (trackIndex != -1) {
            if (cmd == 0) {
                int muteAdr = DspAddresses.muteAddresses[trackIndex];
                audioController.onValueChanged(muteAdr, val);
                refreshMute(trackIndex);
            } else if (cmd == 1) {
                int gainAddr = DspAddresses.gainAddresses[trackIndex];
                int gainWord = btService.readValue(gainAddr);
                int level = DspValueCodec.decodeLevel(val);
                int uGain = DspValueCodec.encodeLevel(
                        DspValueCodec.decodeFlag(gainWord),
                        level);

                audioController.onValueChanged(gainAddr, uGain);
                refreshGain(trackIndex);
            } else if (cmd == 2) {
                int delayAddr = DspAddresses.delayAddresses[trackIndex];
                audioController.onValueChanged(delayAddr, val);
                refreshDelay(trackIndex);
            }
        }

        // Sources 4 and 5 are left out of the linkedTracks copy, but the ChannelSlot partner is
        // still handled for every source.
        if (sourceIndex != 4  && sourceIndex != 5) propagateChange(sourceIndex, cmd, val);
        applyToLinked(sourceIndex, cmd, val);
    }

    /**
     * Acts only while ChannelSlot reports an active link, and only on the partner that
     * btService.findPairedChannel returns (-1 means none). Gain is written as the whole word, so
     * the partner also takes the source's phase, which is why phase is refreshed too. Delay (cmd
     * 2) is not handled here.
     */
    private void applyToLinked(int sourceIndex, int cmd, int val) {
        if (ChannelSlot.isLinkActive()) {
            int trackIndex = btService.findPairedChannel(sourceIndex);

            if (trackIndex != -1) {
                if (cmd == 0) {
                    int muteAdr = DspAddresses.muteAddresses[trackIndex];
                    audioController.onValueChanged(muteAdr, val);
                    refreshMute(trackIndex);
                } else if (cmd == 1) {
                    int gainAddr = DspAddresses.gainAddresses[trackIndex];
                    audioController.onValueChanged(gainAddr, val);
                    refreshGain(trackIndex);
                    refreshPhase(trackIndex);
                }
            }
        }
    }

    /**
     * Copies gain and mute from sourceIndex to every other track in EqConstants.linkedTracks,
     * without refreshing any view.
     */
    public void propagateTrackLink(int sourceIndex) {
        for (int i = 0; i < EqConstants.linkedTracks.length; i++) {
            if (sourceIndex != EqConstants.linkedTracks[i])
                copyTrackSettings(sourceIndex, EqConstants.linkedTracks[i]);
        }
    }

    /**
     * Acts only when linkMode is non-zero. For each linkedTracks entry other than the source, it
     * writes mute as is, or it writes gain as the source's level with the target's own phase flag.
     * Any other cmd value writes nothing.
     */
    private void propagateChange(int sourceIndex, int cmd, int val) {
        if (linkMode != 0) {
            for (int i = 0; i < EqConstants.linkedTracks.length; i++) {
                if (sourceIndex != EqConstants.linkedTracks[i]) {
                    int trackIndex = EqConstants.linkedTracks[i];

                    if (cmd == 0) {
                        int muteAdr = DspAddresses.muteAddresses[trackIndex];
                        audioController.onValueChanged(muteAdr, val);
                        refreshMute(trackIndex);
                    } else if (cmd == 1) {
                        int gainAddr = DspAddresses.gainAddresses[trackIndex];
                        int gainWord = btService.readValue(gainAddr);
                        int level = DspValueCodec.decodeLevel(val);
                        int uGain = DspValueCodec.encodeLevel(
                                DspValueCodec.decodeFlag(gainWord),
                                level);

                        audioController.onValueChanged(gainAddr, uGain);
                        refreshGain(trackIndex);
                    }
                }
            }
        }
    }

    private void initViews(View rootView) {
        // All 12 slots are always built. Slots at or above EqConstants.CHANNEL_COUNT are hidden
        // below, so CHANNEL_COUNT must not exceed 12.
        trackLayouts = new LinearLayout[12];
        trackMuteButtons = new ToggleButton[12];
        trackControls = new ChannelFragment[12];

        // Every slot gets its views, mute listener and ChannelFragment, hidden slots included, so
        // lookups at any index up to 11 find an object.
        for (int i = 0; i < 12; i++) {
            trackLayouts[i] = (LinearLayout) rootView
                    .findViewById(trackLayoutIds[i]);

            trackMuteButtons[i] = (ToggleButton) rootView
                    .findViewById(channelMuteIds[i]);
            trackMuteButtons[i].setOnClickListener(clickListener);

            trackControls[i] = new ChannelFragment(i);
            trackControls[i].setListener(trackListener);
        }

        // All 12 children are added in one transaction. commit schedules the transaction rather
        // than running it at once, so the child views are created after this call.
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < 12; i++) {
            t.add(channelLayoutIds[i], trackControls[i]);
        }
        t.commit();

        for (int i = EqConstants.CHANNEL_COUNT; i < 12; i++) {
            trackLayouts[i].setVisibility(View.GONE);
        }

        customDelayText = (TextView) rootView
                .findViewById(R.id.tv_delay_custom);
        customDelayText.setOnClickListener(clickListener);
        moveDelayText = (TextView) rootView.findViewById(R.id.tv_delay_move);
        moveDelayText.setOnClickListener(clickListener);

        resetButton = (Button) rootView.findViewById(R.id.btn_delay_reset);
        resetButton.setOnClickListener(clickListener);

        delayUnitViews = new TextView[2];
        for (int i = 0; i < 2; i++) {
            delayUnitViews[i] = (TextView) rootView
                    .findViewById(delayUnitIds[i]);
            delayUnitViews[i].setOnClickListener(clickListener);
        }

        // The stored preference is cast to int; unit index 0 is used when nothing was saved.
        delayUnit = (int) PreferenceStore.get(getActivity(), "app_data",
                "delay_unit", 0);

        selectDelayUnit(delayUnit);

        carImage = (ImageView) rootView.findViewById(R.id.iv_carpic);

        delayView = (DelayView) rootView.findViewById(R.id.delay_view);
        delayView.setDelayViewListener(delayViewListener);
        delayView.setWidthReal(1.5f);
        delayView.setHeightReal(1.7f);
        delayViewContainer = (LinearLayout) rootView
                .findViewById(R.id.layout_delay_view);
        // Always starts in mode 0, with the car image shown and the delay view invisible.
        setDelayMode(0);

        linkToggle = (ToggleButton) rootView.findViewById(R.id.btn_link);
        linkToggle.setOnClickListener(clickListener);
    }

    /**
     * One listener serves every clickable view here. Each check compares the clicked view by
     * identity, and the blocks run in turn, so at most one of them matches.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Only the first CHANNEL_COUNT mute buttons are matched; the hidden ones are ignored.
            for (int i = 0; i < EqConstants.CHANNEL_COUNT; i++)
                if (view == trackMuteButtons[i])
                    setMute(i, trackMuteButtons[i].isChecked());

            if (view == customDelayText) {
                setDelayMode(0);
            } else if (view == moveDelayText) {
                setDelayMode(1);
            } else if (view == resetButton) {
                delayView.setTracerPosition(delayView.getCenterX(), delayView.getCenterY());
            } else if (view == linkToggle) {
                // isChecked already reflects the click. Turning the toggle on is undone at once
                // and is only confirmed in routerListener once a direction is chosen; turning it
                // off clears the link immediately.
                if (linkToggle.isChecked()) {
                    linkToggle.setChecked(false);
                    showRouterDialog(1);
                } else {
                    disableLink();
                }
            }

            for (int i = 0; i < 2; i++)
                if (view == delayUnitViews[i]) {
                    delayUnit = i;
                    selectDelayUnit(delayUnit);

                    PreferenceStore.put(getActivity(),
                            "app_data", "delay_unit", delayUnit);

                    // 딜레이 정보 갱신
                    for (int j = 0; j < EqConstants.CHANNEL_COUNT; j++)
                        refreshDelay(j);
                }
        }
    };

    /**
     * Writes the encoded mute for this track, then passes the same encoded value to applyChange as
     * cmd 0, so every linked track receives an identical value.
     */
    private void setMute(int index, boolean mute) {
        int muteAdr = DspAddresses.muteAddresses[index];
        audioController.onValueChanged(muteAdr, DspValueCodec.encodeMute(mute)); // mute
        applyChange(index, 0, DspValueCodec.encodeMute(mute));
    }

    /**
     * Connects the draggable delay view: it restores the saved tracer position on start and writes
     * corner delays when the tracer moves.
     */
    DelayViewListener delayViewListener = new DelayViewListener() {
        @Override
        public void onViewInitialized() {
            AppLog.debug(TAG, "onDelayViewCreated");

            // The restore runs 200 ms after initialization is reported, on the thread that created
            // the Handler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Saved positions default to the view's centre. getActivity() is called when
                    // the runnable runs, not when it is posted.
                    float tracerX = (float) PreferenceStore.get(
                            getActivity(), "app_data", "delay_view_x",
                            delayView.getCenterX());
                    float tracerY = (float) PreferenceStore.get(
                            getActivity(), "app_data", "delay_view_y",
                            delayView.getCenterY());

                    // A zero on either axis falls back to refresh() instead of placing the tracer,
                    // so a position with x or y exactly 0 is never restored.
                    if (tracerX != 0 && tracerY != 0) {
                        delayView.setTracerPosition(tracerX, tracerY);
                    } else {
                        delayView.refresh();
                    }
                }
            }, 200);

        }

        @Override
        public void onDelaysChanged(int[] delays) {
            // Only layouts with at most 6 tracks take corner delays from the view, and only tracks
            // 0 to 3 are written, so delays must hold at least four entries.
            if (EqConstants.CHANNEL_COUNT <= 6) {
                // Corners 0..3 (left-top, right-top, left-bottom, right-bottom) are tracks 0..3.
                for (int i = 0; i < 4; i++) {
                    audioController.onValueChanged(DspAddresses.delayAddresses[i], delays[i]);
                    refreshDelay(i);
                }
            }
        }

    };

    /**
     * Mode 0 shows the car image and hides the delay view, and mode 1 does the reverse. INVISIBLE
     * keeps the hidden view's layout space, and any other mode value changes nothing.
     */
    private void setDelayMode(int mode) {
        if (mode == 0) {
            customDelayText.setSelected(true);
            moveDelayText.setSelected(false);
            carImage.setVisibility(View.VISIBLE);
            delayViewContainer.setVisibility(View.INVISIBLE);
        } else if (mode == 1) {
            customDelayText.setSelected(false);
            moveDelayText.setSelected(true);
            carImage.setVisibility(View.INVISIBLE);
            delayViewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Highlights only the selector at selectedIndex; an index outside 0..1 clears both.
     */
    private void selectDelayUnit(int selectedIndex) {
        for (int i = 0; i < 2; i++) {
            if (i == selectedIndex) {
                delayUnitViews[i].setSelected(true);
            } else {
                delayUnitViews[i].setSelected(false);
            }
        }
    }

    /**
     * Reads both addresses and writes only when they differ, so an unchanged target produces no
     * write.
     */
    private void copyMute(int sourceMuteAdr, int targetMuteAdr) {
        int mute1 = btService.readValue(sourceMuteAdr);
        int mute2 = btService.readValue(targetMuteAdr);
        if (mute1 != mute2) audioController.onValueChanged(targetMuteAdr, mute1); //mute
    }

    /**
     * Copies the raw word, with level and phase flag together, and writes even when the two values
     * are already equal.
     */
    private void copyGain(int sourceGainAdr, int targetGainAdr) {
        int source = btService.readValue(sourceGainAdr);
        audioController.onValueChanged(targetGainAdr, source);
    }

    /**
     * Clears the highlight on all visible tracks before setting it on selectedTrack. While a link
     * is active, the ChannelSlot partner is highlighted too, so the two tracks that are edited
     * together are shown together.
     */
    private void refreshSelection() {
        for (int i = 0; i < EqConstants.CHANNEL_COUNT; i++)
            trackControls[i].setViewsSelected(false);

        trackControls[selectedTrack].setViewsSelected(true);

        if (ChannelSlot.isLinkActive()) {
            int partnerIndex = btService.findPairedChannel(selectedTrack);
            if (partnerIndex != -1) trackControls[partnerIndex].setViewsSelected(true);
        }
    }

    /**
     * decodeMute turns the stored word back into the toggle's checked state.
     */
    private void refreshMute(int index) {
        int addr = DspAddresses.muteAddresses[index];
        int val = btService.readValue(addr);
        trackMuteButtons[index].setChecked(DspValueCodec.decodeMute(val));
    }

    /**
     * The display value drops the offset of 40 added in onGainChanged; for example, stored level
     * 52 shows as 12.
     */
    private void refreshGain(int index) {
        int addr = DspAddresses.gainAddresses[index];
        int val = btService.readValue(addr);

        int uGain = DspValueCodec.decodeLevel(val);
        int gain = uGain > 40 ? uGain - 40 : uGain;
        trackControls[index].setGain(gain);
    }

    /**
     * Phase is read from the flag part of the gain word, not from a separate address.
     */
    private void refreshPhase(int index) {
        int addr = DspAddresses.gainAddresses[index];
        int val = btService.readValue(addr);
        trackControls[index].setPhase(DspValueCodec.decodeFlag(val));
    }

    /**
     * The stored route index is passed to the child unchanged.
     */
    private void refreshRouter(int index) {
        int addr = DspAddresses.routeAddresses[index];
        int val = btService.readValue(addr);
        trackControls[index].setRouter(val);
    }

    /**
     * The raw delay is passed together with the current delayUnit, so a unit change needs this
     * method run again for each track.
     */
    private void refreshDelay(int index) {
        int addr = DspAddresses.delayAddresses[index];
        int val = btService.readValue(addr);
        trackControls[index].setDelay(val, delayUnit);
    }

    /**
     * When the fragment is shown again, the delay view is asked to ensure it is initialized.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLog.debug(TAG, "onHiddenChanged: " + hidden);

        if (!hidden) delayView.ensureInitialized();
    }
}
