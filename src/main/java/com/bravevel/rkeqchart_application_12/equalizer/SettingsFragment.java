/*
 * Settings screen that turns clicks, slider moves and dialog answers into EqController commands,
 * and fills its views from values read through BTService. The owner must call setController and
 * setBtService. refresh and loadModeName read from the service and need onCreateView to have bound
 * the views. The channel-group rows and link toggles share one picker dialog: showPicker records
 * which category and row asked, and pickerListener reads those fields both to fill the list and to
 * send the chosen source. Presets are counted from 1 in currentMode but read from the service as
 * 0-based indices, and names travel as GBK bytes both ways.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.dialog.EqFilterDialog;
import com.bravevel.rkeqchart_application_12.dialog.EqFilterListener;
import com.bravevel.rkeqchart_application_12.dialog.MessageDialog;
import com.bravevel.rkeqchart_application_12.dialog.MessageDialogListener;
import com.bravevel.rkeqchart_application_12.dialog.PasswordDialog;
import com.bravevel.rkeqchart_application_12.dialog.PasswordDialogListener;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;
import com.bravevel.rkeqchart_application_12.service.BTService;

import java.io.UnsupportedEncodingException;

public class SettingsFragment extends android.app.Fragment {

    /**
     * Layout ids of the four channel-group rows; index i here matches index i in the group view
     * arrays and the picker row number.
     */
    private static final int[] layoutGroupIds = new int[] {
            R.id.layout_group_1, R.id.layout_group_2, R.id.layout_group_3, R.id.layout_group_4
    };

    /**
     * Receives every command this screen issues; set through setController and cleared in
     * onDestroy.
     */
    private EqController controller;
    /**
     * Source of the stored parameter values and preset names read by refresh, loadModeName and the
     * preset list.
     */
    private BTService btService;
    /**
     * One picker reused for every list; created on the first showPicker and dropped after each
     * choice, so the next opening builds a fresh one.
     */
    private EqFilterDialog itemPickerDialog;
    /**
     * Which list the picker shows: 0 for a channel source list, 1 for the preset list.
     */
    private int pickerCategory;
    /**
     * Row that opened a source picker: 0 to 3 for the group rows (0 to 2 also for the front, rear
     * and sub toggles), 4 for link-all; only updated for category 0.
     */
    private int pickerItem;

    private LinearLayout[] groupLayouts;
    private TextView[] groupTitle1Views;
    private TextView[] groupTitle2Views;
    private ImageView[] groupLinkIcons;
    private ToggleButton linkFrontToggle;
    private ToggleButton linkRearToggle;
    private ToggleButton linkSwToggle;
    private ToggleButton linkAllToggle;

    private TextView noiseGateText;
    private Button noiseGateSubButton;
    private Button noiseGateAddButton;
    private Button setupModeButton;
    private Button recallModeButton;
    private Button saveModeButton;
    private Button deleteModeButton;
    private EditText modeNameEdit;
    private Button resetFactoryButton;
    private Button passwordSetupButton;
    private SeekBar volUsbSeek;
    private SeekBar volBtSeek;
    private SeekBar volOptSeek;
    private TextView volUsbText;
    private TextView btVolumeText;
    private TextView optVolumeText;
    private TextView aboutDeviceText;
    private TextView aboutVersionText;
    private MessageDialog messageDialog;
    private PasswordDialog passwordDialog;

    /**
     * Selected preset, counted from 1; stored presets are read at currentMode - 1.
     */
    private int currentMode = 1;
    /**
     * Scratch text shared by loadModeName and the preset list: the last name decoded or built by
     * either of them.
     */
    private String modeName;

    /**
     * Index into DspValueCodec.noiseGateValues, kept between 0 and the last index by the +/-
     * buttons; the table value at this index is what gets written, not the index itself.
     */
    private int noiseGateLevel;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Each group row reacts to its two titles and its link icon. A selected row is cleared
            // and its source is set to 0. An unselected row opens the source picker and is marked
            // selected only once an item is chosen.
            for (int i = 0; i < 4; i++) {
                if (v == groupTitle1Views[i] || v == groupTitle2Views[i] || v == groupLinkIcons[i]) {
                    if (groupLayouts[i].isSelected()) {
                        groupLayouts[i].setSelected(false);
                        switch (i) {
                            case 0: controller.setFrontSource(0); break;
                            case 1: controller.setRearSource(0); break;
                            case 2: controller.setSwSource(0); break;
                            case 3: controller.setGroup4Source(0); break;
                        }
                    } else {
                        showPicker(0, i);
                    }
                }
            }

            // ToggleButton flips its checked state before onClick runs, so isChecked here is the
            // new state. A toggle that just turned on is switched back off and stays off until the
            // picker returns a choice; one that just turned off sends source 0.
            if (v == linkFrontToggle) {
                if (linkFrontToggle.isChecked()) {
                    linkFrontToggle.setChecked(false);
                    // While link-all is on, turning on front (or rear) breaks the link instead of
                    // opening its own picker.
                    if (linkAllToggle.isChecked())
                        controller.unlinkAll();
                    else
                        showPicker(0, 0);
                } else {
                    controller.setFrontSource(0);
                }
            } else if (v == linkRearToggle) {
                if (linkRearToggle.isChecked()) {
                    linkRearToggle.setChecked(false);
                    if (linkAllToggle.isChecked())
                        controller.unlinkAll();
                    else
                        showPicker(0, 1);
                } else {
                    controller.setRearSource(0);
                }
            } else if (v == linkSwToggle) {
                // The sub toggle has no link-all branch; turning it on always opens the picker for
                // row 2.
                if (linkSwToggle.isChecked()) {
                    linkSwToggle.setChecked(false);
                    showPicker(0, 2);
                } else {
                    controller.setSwSource(0);
                }
            } else if (v == linkAllToggle) {
                // Row 4 of the picker is the link-all list; choosing from it also clears front and
                // rear in pickerListener.
                if (linkAllToggle.isChecked()) {
                    linkAllToggle.setChecked(false);
                    showPicker(0, 4);
                } else {
                    controller.setLinkAllSource(0);
                }
            } else if (v == setupModeButton) {
                showPicker(1, 0);
            } else if (v == recallModeButton) {
                // Recall, save and delete all act on currentMode, the preset last chosen in the
                // setup-mode picker or passed to setCurrentMode.
                controller.recallMode(currentMode);
            } else if (v == saveModeButton) {
                try {
                    // The typed name is sent as GBK bytes, the charset loadModeName decodes with;
                    // if GBK is unavailable, only a stack trace is printed and nothing is sent.
                    controller.saveMode(currentMode, modeNameEdit.getText().toString().getBytes("GBK"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (v == deleteModeButton) {
                // Deletion waits for confirmation; request code 1 routes the answer to deleteMode
                // in messageListener.
                showMessageDialog(1, getResources().getString(R.string.reset_preset));
            } else if (v == noiseGateSubButton) {
                // Clamp at 0, then write the table entry for the new level. Example: at level 0, a
                // press leaves the level at 0 and writes noiseGateValues[0] again.
                noiseGateLevel--;
                if (noiseGateLevel < 0)
                    noiseGateLevel = 0;
                // 3096: noise gate threshold parameter
                controller.writeParameter(3096, DspValueCodec.noiseGateValues[noiseGateLevel]);
                noiseGateText.setText(String.format("%d", noiseGateLevel));
            } else if (v == noiseGateAddButton) {
                noiseGateLevel++;
                // Clamp at the last table index so the lookup below stays in range; pressing at
                // the top writes the same value again.
                if (noiseGateLevel >= DspValueCodec.noiseGateValues.length)
                    noiseGateLevel = DspValueCodec.noiseGateValues.length - 1;
                controller.writeParameter(3096, DspValueCodec.noiseGateValues[noiseGateLevel]);
                noiseGateText.setText(String.format("%d", noiseGateLevel));
            } else if (v == resetFactoryButton) {
                // Request code 0 routes a confirmed answer to resetFactory.
                showMessageDialog(0, getResources().getString(R.string.reset_factory));
            } else if (v == passwordSetupButton) {
                showPasswordDialog();
            }
            // Every click, whatever its target, takes focus away from the name field.
            modeNameEdit.clearFocus();
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are sent; syncVolumes calls setProgress, which reports fromUser as
            // false, so loading values never writes them back.
            if (fromUser) {
                if (seekBar == volUsbSeek) {
                    volUsbText.setText(String.format("%d", progress));
                    // Progress 0 to 100 is shown as is and sent through encodeLevel(false,
                    // progress) under the same key syncVolumes reads back into this slider.
                    int vol = DspValueCodec.encodeLevel(false, progress);
                    controller.writeParameter(3607, vol);
                } else if (seekBar == volBtSeek) {
                    btVolumeText.setText(String.format("%d", progress));
                    int vol = DspValueCodec.encodeLevel(false, progress);
                    controller.writeParameter(3595, vol);
                } else if (seekBar == volOptSeek) {
                    optVolumeText.setText(String.format("%d", progress));
                    int vol = DspValueCodec.encodeLevel(false, progress);
                    controller.writeParameter(3619, vol);
                }
            }
        }

        // Only progress changes matter; the start and end of touch tracking need no action.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Looks up every view in the inflated layout and attaches the shared listeners; must run
     * before any method that touches these fields.
     */
    private void bindViews(View view) {
        groupLayouts = new LinearLayout[4];
        groupTitle1Views = new TextView[4];
        groupTitle2Views = new TextView[4];
        groupLinkIcons = new ImageView[4];
        // group bind
        for (int i = 0; i < 4; i++) {
            groupLayouts[i] = (LinearLayout) view.findViewById(layoutGroupIds[i]);
            groupTitle1Views[i] = (TextView) groupLayouts[i].findViewById(R.id.tv_group_1);
            groupTitle1Views[i].setOnClickListener(clickListener);
            groupTitle1Views[i].setText(getResources().getStringArray(R.array.track_title)[i * 2]);
            groupTitle2Views[i] = (TextView) groupLayouts[i].findViewById(R.id.tv_group_2);
            groupTitle2Views[i].setOnClickListener(clickListener);
            groupTitle2Views[i].setText(getResources().getStringArray(R.array.track_title)[i * 2 + 1]);
            groupLinkIcons[i] = (ImageView) groupLayouts[i].findViewById(R.id.iv_group_link);
            groupLinkIcons[i].setOnClickListener(clickListener);
        }

        linkFrontToggle = (ToggleButton) view.findViewById(R.id.btn_link_front);
        linkFrontToggle.setOnClickListener(clickListener);
        linkRearToggle = (ToggleButton) view.findViewById(R.id.btn_link_rear);
        linkRearToggle.setOnClickListener(clickListener);
        linkSwToggle = (ToggleButton) view.findViewById(R.id.btn_link_sw);
        linkSwToggle.setOnClickListener(clickListener);
        linkAllToggle = (ToggleButton) view.findViewById(R.id.btn_link_all);
        linkAllToggle.setOnClickListener(clickListener);

        noiseGateText = (TextView) view.findViewById(R.id.tv_noise_gate);
        noiseGateSubButton = (Button) view.findViewById(R.id.btn_noise_gate_sub);
        noiseGateSubButton.setOnClickListener(clickListener);
        noiseGateAddButton = (Button) view.findViewById(R.id.btn_noise_gate_add);
        noiseGateAddButton.setOnClickListener(clickListener);
        setupModeButton = (Button) view.findViewById(R.id.btn_setup_mode);
        setupModeButton.setOnClickListener(clickListener);
        recallModeButton = (Button) view.findViewById(R.id.btn_recall_mode);
        recallModeButton.setOnClickListener(clickListener);
        saveModeButton = (Button) view.findViewById(R.id.btn_save_mode);
        saveModeButton.setOnClickListener(clickListener);
        deleteModeButton = (Button) view.findViewById(R.id.btn_delete_mode);
        deleteModeButton.setOnClickListener(clickListener);
        modeNameEdit = (EditText) view.findViewById(R.id.ed_mode_name);
        // The name field has no listener; its text is read only when save is clicked.
        modeNameEdit.clearFocus();
        resetFactoryButton = (Button) view.findViewById(R.id.btn_reset_factory);
        resetFactoryButton.setOnClickListener(clickListener);
        passwordSetupButton = (Button) view.findViewById(R.id.btn_password_setup);
        passwordSetupButton.setOnClickListener(clickListener);
        volUsbSeek = (SeekBar) view.findViewById(R.id.seekbar_vol_usb);
        volUsbSeek.setOnSeekBarChangeListener(seekBarListener);
        // Sliders span 0 to 100, the same cap that syncVolumes applies to decoded values.
        volUsbSeek.setMax(100);
        volBtSeek = (SeekBar) view.findViewById(R.id.seekbar_vol_bt);
        volBtSeek.setOnSeekBarChangeListener(seekBarListener);
        volBtSeek.setMax(100);
        volOptSeek = (SeekBar) view.findViewById(R.id.seekbar_vol_opt);
        volOptSeek.setOnSeekBarChangeListener(seekBarListener);
        volOptSeek.setMax(100);
        volUsbText = (TextView) view.findViewById(R.id.tv_vol_usb);
        btVolumeText = (TextView) view.findViewById(R.id.tv_vol_bt);
        optVolumeText = (TextView) view.findViewById(R.id.tv_vol_opt);
        aboutDeviceText = (TextView) view.findViewById(R.id.tv_about_device);
        aboutDeviceText.setText(String.format("%s %s", getResources().getString(R.string.about_device), getResources().getString(R.string.app_name)));
        aboutVersionText = (TextView) view.findViewById(R.id.tv_about_version);
        aboutVersionText.setText(String.format("%s %s", getResources().getString(R.string.about_software_version), getResources().getString(R.string.app_version)));
    }

    MessageDialogListener messageListener = new MessageDialogListener() {
        @Override
        public void onResult(int requestCode, boolean clickYes) {
            // The dialog is dismissed and dropped before acting, so each later request builds a
            // new one.
            dismissMessageDialog();
            // Request code 0 comes from the factory reset button and 1 from the delete button; a
            // "no" answer does nothing in either case.
            if (requestCode == 0) {
                if (clickYes)
                    controller.resetFactory();
            } else if (requestCode == 1) {
                if (clickYes) {
                    // Deletes whichever preset is current when the answer arrives.
                    controller.deleteMode(currentMode);
                }
            }
        }
    };

    /**
     * Creates the dialog on first use with the listener and setCancelable(false). Type and message
     * are set on every call, after show is requested, whether or not the dialog was already added.
     */
    private void showMessageDialog(int requestCode, String message) {
        if (messageDialog == null) {
            messageDialog = new MessageDialog();
            messageDialog.setListener(messageListener);
            messageDialog.setCancelable(false);
        }

        // isAdded keeps the same dialog instance from being shown twice.
        if (!messageDialog.isAdded()) {
            messageDialog.show(getFragmentManager(), "message_dialog");
        }
        messageDialog.setType(requestCode);
        messageDialog.setMessage(message);
    }

    private void dismissMessageDialog() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    EqFilterListener pickerListener = new EqFilterListener() {
        @Override
        public void onItemSelected(int itemIndex) {
            // Turns the picked index into a command. Source ids are offset per row: front index +
            // 1, rear + 3, sub + 5, row 3 + 7, matching the id pairs that setGroup0Selected to
            // setGroup3Selected treat as selected. Example: the second rear item, index 1, sends
            // source 4, which setGroup1Selected accepts.
            switch (pickerCategory) {
                case 0:
                    switch (pickerItem) {
                        case 0:
                            // Row and toggle are marked on only here, after a choice, because the
                            // click handler kept them off while the picker was open.
                            groupLayouts[0].setSelected(true);
                            linkFrontToggle.setChecked(true);
                            controller.setFrontSource(itemIndex + 1);
                            break;
                        case 1:
                            groupLayouts[1].setSelected(true);
                            linkRearToggle.setChecked(true);
                            controller.setRearSource(itemIndex + 3);
                            break;
                        case 2:
                            groupLayouts[2].setSelected(true);
                            linkSwToggle.setChecked(true);
                            controller.setSwSource(itemIndex + 5);
                            break;
                        case 3:
                            groupLayouts[3].setSelected(true);
                            controller.setGroup4Source(itemIndex + 7);
                            break;
                        case 4:
                            // Link-all first clears front and rear (both toggles, and both sources
                            // set to 0), then sends the link-all source as index + 1.
                            linkFrontToggle.setChecked(false);
                            linkRearToggle.setChecked(false);
                            controller.setFrontSource(0);
                            controller.setRearSource(0);
                            linkAllToggle.setChecked(true);
                            controller.setLinkAllSource(itemIndex + 1);
                            break;
                    }
                    break;
                case 1:
                    // Preset rows are 0-based and currentMode is 1-based, so index 2 selects mode
                    // 3 and reloads its name.
                    setCurrentMode(itemIndex + 1);
                    break;
            }
            // Every choice closes and drops the picker, so the next showPicker creates a new
            // dialog.
            dismissItemPicker();
        }

        @Override
        public void onFillItems() {
            // Fills the picker from the category and row that showPicker recorded; each source row
            // has its own title and string array.
            switch (pickerCategory) {
                case 0:
                    switch (pickerItem) {
                        case 0:
                            itemPickerDialog.setTitle(getResources().getString(R.string.sound_front_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_front_item).length; i++) {
                                itemPickerDialog.setItem(i, getResources().getStringArray(R.array.sound_front_item)[i]);
                            }
                            break;
                        case 1:
                            itemPickerDialog.setTitle(getResources().getString(R.string.sound_rear_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_rear_item).length; i++) {
                                itemPickerDialog.setItem(i, getResources().getStringArray(R.array.sound_rear_item)[i]);
                            }
                            break;
                        case 2:
                            itemPickerDialog.setTitle(getResources().getString(R.string.sound_sw_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_sw_item).length; i++) {
                                itemPickerDialog.setItem(i, getResources().getStringArray(R.array.sound_sw_item)[i]);
                            }
                            break;
                        case 3:
                            itemPickerDialog.setTitle(getResources().getString(R.string.sound_b_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_b_item).length; i++) {
                                itemPickerDialog.setItem(i, getResources().getStringArray(R.array.sound_b_item)[i]);
                            }
                            break;
                        case 4:
                            itemPickerDialog.setTitle(getResources().getString(R.string.sound_all_text));
                            for (int i = 0; i < getResources().getStringArray(R.array.sound_all_item).length; i++) {
                                itemPickerDialog.setItem(i, getResources().getStringArray(R.array.sound_all_item)[i]);
                            }
                            break;
                    }
                    break;
                case 1:
                    itemPickerDialog.setTitle(getResources().getString(R.string.setup_mode_text));
                    // The preset list always has 8 rows. Each shows its stored name, decoded from
                    // GBK using its recorded length, or else the default label plus the 1-based
                    // number (an unnamed fourth preset shows the label followed by 4).
                    for (int i = 0; i < 8; i++) {
                        try {
                            int len = btService.getPreset(i).getNameLength();
                            if (len > 0) {
                                modeName = new String(btService.getPreset(i).getNameBytes(), 0, len, "GBK");
                            } else {
                                modeName = String.format("%s%d", getResources().getString(R.string.dsp_mode_name), i + 1);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        itemPickerDialog.setItem(i, modeName);
                    }
                    break;
            }
        }
    };

    private void dismissItemPicker() {
        if (itemPickerDialog != null) {
            itemPickerDialog.dismiss();
            itemPickerDialog = null;
        }
    }

    private void showPasswordDialog() {
        if (passwordDialog == null) {
            passwordDialog = new PasswordDialog();
            passwordDialog.setListener(passwordListener);
            passwordDialog.setCancelable(false);
        }

        if (!passwordDialog.isAdded()) {
            passwordDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    private void dismissPasswordDialog() {
        if (passwordDialog != null) {
            passwordDialog.dismiss();
            passwordDialog = null;
        }
    }

    PasswordDialogListener passwordListener = new PasswordDialogListener() {
        @Override
        public void onResult(boolean stateOn) {
            dismissPasswordDialog();
            controller.setPasswordLock(stateOn);
        }
    };

    /**
     * Records what the picker is for, then shows it. For category 1 the previous pickerItem is
     * left unchanged; neither picker callback reads it there.
     */
    private void showPicker(int category, int item) {
        pickerCategory = category;
        switch (pickerCategory) {
            case 0: pickerItem = item;
                break;
        }

        // Created on first use with pickerListener; isAdded keeps one instance from being shown
        // twice.
        if (itemPickerDialog == null) {
            itemPickerDialog = new EqFilterDialog();
            itemPickerDialog.setListener(pickerListener);
        }

        if (!itemPickerDialog.isAdded()) {
            itemPickerDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_setting, container, false);
        // Views are bound right after inflation, so refresh and the public setters below work only
        // once this has run.
        bindViews(layout);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Set by the owner before the user can act; the click, slider and dialog handlers call it
     * without a null check.
     */
    public void setController(EqController controller) {
        this.controller = controller;
    }

    /**
     * Needed by refresh, loadModeName and the preset list, which all read from it directly.
     */
    public void setBtService(BTService btService) {
        this.btService = btService;
    }

    /**
     * Re-reads the noise gate level, the three volumes and the current preset name; needs both the
     * service and bound views.
     */
    public void refresh() {
        loadNoiseGateLevel();
        syncVolumes();
        loadModeName();
    }

    /**
     * Loads the noise gate parameter 3096 and maps it to the level index shown.
     */
    private void loadNoiseGateLevel() {
        // toNoiseGateLevel maps the stored value back to the table index that the +/- buttons step
        // through.
        noiseGateLevel = DspValueCodec.toNoiseGateLevel(btService.readValue(3096));
        noiseGateText.setText(String.format("%d", noiseGateLevel));
    }

    private void syncVolumes() {
        // Each volume is decoded from its key and capped at 100 to fit the slider; setProgress
        // here triggers no write because the listener sees fromUser as false.
        int usbVolume = DspValueCodec.decodeLevel(btService.readValue(3607));
        if (usbVolume > 100)
            usbVolume = 100;
        volUsbSeek.setProgress(usbVolume);
        volUsbText.setText(String.format("%d", usbVolume));
        int btVolume = DspValueCodec.decodeLevel(btService.readValue(3595));
        if (btVolume > 100)
            btVolume = 100;
        volBtSeek.setProgress(btVolume);
        btVolumeText.setText(String.format("%d", btVolume));
        int optVolume = DspValueCodec.decodeLevel(btService.readValue(3619));
        if (optVolume > 100)
            optVolume = 100;
        volOptSeek.setProgress(optVolume);
        optVolumeText.setText(String.format("%d", optVolume));
    }

    /**
     * Preset names are stored with an explicit length. A length of 0 falls back to the default
     * label plus currentMode (mode 2 shows the label followed by 2). The same text goes to both
     * the name field and the setup-mode button.
     */
    public void loadModeName() {
        try {
            int len = btService.getPreset(currentMode - 1).getNameLength();
            if (len > 0) {
                modeName = new String(btService.getPreset(currentMode - 1).getNameBytes(), 0, len, "GBK");
            } else {
                modeName = String.format("%s%d", getResources().getString(R.string.dsp_mode_name), currentMode);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        modeNameEdit.setText(modeName);
        setupModeButton.setText(modeName);
    }

    public void setCurrentMode(int mode) {
        // Modes of 0 or below are ignored, so currentMode - 1 stays a non-negative preset index.
        if (mode > 0) {
            this.currentMode = mode;
            loadModeName();
        }
    }

    /**
     * Marks the first group row selected when the source id is 1 or 2, the ids the front picker
     * sends; any other id, including 0, clears it.
     */
    public void setGroup0Selected(int id) {
        if (id == 1 || id == 2) {
            groupLayouts[0].setSelected(true);
        } else {
            groupLayouts[0].setSelected(false);
        }
    }

    /**
     * Same rule for row 1, using ids 3 or 4 from the rear picker.
     */
    public void setGroup1Selected(int id) {
        if (id == 3 || id == 4) {
            groupLayouts[1].setSelected(true);
        } else {
            groupLayouts[1].setSelected(false);
        }
    }

    /**
     * Same rule for row 2, using ids 5 or 6 from the sub picker.
     */
    public void setGroup2Selected(int id) {
        if (id == 5 || id == 6) {
            groupLayouts[2].setSelected(true);
        } else {
            groupLayouts[2].setSelected(false);
        }
    }

    /**
     * Same rule for row 3, using ids 7 or 8 from its picker.
     */
    public void setGroup3Selected(int id) {
        if (id == 7 || id == 8) {
            groupLayouts[3].setSelected(true);
        } else {
            groupLayouts[3].setSelected(false);
        }
    }


    @Override
    public void onDestroy() {
        // Releases the controller reference when the fragment is destroyed.
        controller = null;
        super.onDestroy();
    }
}
