/*
 * Runs the app's single screen. It hosts a title bar and six page fragments, binds a Bluetooth DSP
 * service and an audio playback service, and turns each fragment edit into an address/value write
 * on the DSP service. Results come back through BtServiceListener callbacks (scan, connect,
 * download, reload, music-library updates), which refresh the fragments and show or dismiss one
 * shared loading dialog. Once a device is connected, a background thread posts a tick every 500 ms
 * to the main-thread handler. Each tick polls the selected input, opens the folder of the playing
 * USB track and runs any pending music sync. Page changes go through uiState and lastUiState, and
 * USB library loading is steered by pending flags that onTrackId3Update consumes.
 */
package com.bravevel.rkeqchart_application_12.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.a2dp.A2dpController;
import com.bravevel.rkeqchart_application_12.a2dp.A2dpListener;
import com.bravevel.rkeqchart_application_12.config.DspAddresses;
import com.bravevel.rkeqchart_application_12.config.EqConstants;
import com.bravevel.rkeqchart_application_12.dialog.DeviceScanDialog;
import com.bravevel.rkeqchart_application_12.dialog.DeviceScanListener;
import com.bravevel.rkeqchart_application_12.dialog.EqFilterDialog;
import com.bravevel.rkeqchart_application_12.dialog.EqFilterListener;
import com.bravevel.rkeqchart_application_12.dialog.LoadingDialog;
import com.bravevel.rkeqchart_application_12.dialog.MessageDialog;
import com.bravevel.rkeqchart_application_12.dialog.MessageDialogListener;
import com.bravevel.rkeqchart_application_12.equalizer.ChartUpdateListener;
import com.bravevel.rkeqchart_application_12.equalizer.EqualizerFragment;
import com.bravevel.rkeqchart_application_12.equalizer.GeneralFragment;
import com.bravevel.rkeqchart_application_12.equalizer.MainFragment;
import com.bravevel.rkeqchart_application_12.equalizer.MainListener;
import com.bravevel.rkeqchart_application_12.equalizer.MixerFragment;
import com.bravevel.rkeqchart_application_12.equalizer.MixerListener;
import com.bravevel.rkeqchart_application_12.equalizer.EqController;
import com.bravevel.rkeqchart_application_12.equalizer.SettingsFragment;
import com.bravevel.rkeqchart_application_12.equalizer.TitleBarFragment;
import com.bravevel.rkeqchart_application_12.equalizer.TitleBarListener;
import com.bravevel.rkeqchart_application_12.equalizer.ValueListener;
import com.bravevel.rkeqchart_application_12.music.AudioPlayService;
import com.bravevel.rkeqchart_application_12.player.MusicPlayerFragment;
import com.bravevel.rkeqchart_application_12.player.MusicPlayerListener;
import com.bravevel.rkeqchart_application_12.receiver.PhoneCallListener;
import com.bravevel.rkeqchart_application_12.receiver.PhoneReceiver;
import com.bravevel.rkeqchart_application_12.service.BTService;
import com.bravevel.rkeqchart_application_12.service.BtServiceListener;
import com.bravevel.rkeqchart_application_12.service.ChannelSlot;
import com.bravevel.rkeqchart_application_12.service.FolderInfo;
import com.bravevel.rkeqchart_application_12.service.TrackDataStore;
import com.bravevel.rkeqchart_application_12.service.TrackEntry;
import com.bravevel.rkeqchart_application_12.service.TrackFolderStore;
import com.bravevel.rkeqchart_application_12.util.AppLog;
import com.bravevel.rkeqchart_application_12.util.AppSetup;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;
import com.bravevel.rkeqchart_application_12.util.PreferenceStore;
import com.bravevel.rkeqchart_application_12.util.StatusToaster;

/**
 * Nearly every listener here dereferences btService, which is only assigned once
 * BluetoothController's binding reports onServiceConnected. onCreate therefore builds all
 * fragments before it binds, so the connection callback finds them in place.
 */
public class MainActivity extends Activity {

    /**
     * 绑定蓝牙服务时，建立的通道类
     */
    private class BluetoothController {
        /**
         * The context the controller was built with. It is used for the binding intent and for the
         * preference reads and writes of the saved device address.
         */
        private Context appContext;
        /**
         * Address of the device currently being connected. connectBtDevice sets it before
         * connecting, and saveBtAddress persists it only from onConnected, so a failed attempt
         * never replaces the stored address.
         */
        private String btAddress;

        /**
         * Runs on the main thread once bindService completes. It publishes the service to the
         * activity and every fragment, pushes starting DSP values, refreshes the pages and
         * restores the saved channel-pair links.
         */
        private ServiceConnection btServiceConnection = new ServiceConnection() { //蓝牙服务绑定监听

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                btService = ((BTService.BTServiceBinder) service).getService();
                btService.setListener(btServiceListener);//绑定蓝牙服务后，初始化服务监听器

                // Each fragment gets the service before any refresh below, because the refreshes
                // and later user edits go through it.
                mainFragment.setBtService(btService);//稍后将从界面层向服务层传递数据，请首先将应用层模块与服务层建立连接
                generalFragment.setBtService(btService);
                eqFragment.setBtService(btService);
                settingFragment.setBtService(btService);
                mixerFragment.setBtService(btService);
                AppLog.debug("MainActivity", "Service: " + btService.toString());

                // Runs before the refresh calls that follow, so the fragments are refreshed only
                // after these starting values have been handed to the service.
                sendInitialDspParams();

                mainFragment.refresh();
                generalFragment.refreshAll();
                eqFragment.refreshAll();
                settingFragment.refresh();
                mixerFragment.setMixerType(inputSource);

                titleFragment.setInputText(inputSource);
                mainFragment.selectInput(inputSource);
                musicPlayerFragment.setInput(inputSource);
                mixerFragment.setMixerType(inputSource);

                // On the first connection uiState and lastUiState are both UI_STATE_MAIN, so
                // switchUiMode takes its unchanged-state branch: the main page is shown and the
                // five other pages are hidden.
                switchUiMode();

                // 绑定服务后，恢复上次保存的联动设置
                int frontSyncState = (int) PreferenceStore.get(appContext, "app_data", "sync_front", 0);
                int rearSyncState = (int) PreferenceStore.get(appContext, "app_data", "sync_rear", 0);
                int sideSyncState = (int) PreferenceStore.get(appContext, "app_data", "sync_sw", 0);
                int subSyncState = (int) PreferenceStore.get(appContext, "app_data", "sync_b", 0);

                // Restoring here only sets the link flags. Unlike the settingControlListener
                // setters, it does not copy one channel's settings onto its partner.
                generalFragment.setFrontLinked(frontSyncState);
                generalFragment.setRearLinked(rearSyncState);
                generalFragment.setSideLinked(sideSyncState);
                generalFragment.setSubLinked(subSyncState);

                eqFragment.setPairEnabled01(frontSyncState);
                eqFragment.setPairEnabled23(rearSyncState);
                eqFragment.setPairEnabled45(sideSyncState);
                eqFragment.setPairEnabled67(subSyncState);

                settingFragment.setGroup0Selected(frontSyncState);
                settingFragment.setGroup1Selected(rearSyncState);
                settingFragment.setGroup2Selected(sideSyncState);
                settingFragment.setGroup3Selected(subSyncState);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                AppLog.debug("MainActivity", "onServiceDisconnected Service: " + btService.toString());
                btService = null;
            }
        };

        public BluetoothController(Context context) {
            appContext = context;
        }

        /**
         * Only the Bluetooth-enable request is handled. RESULT_OK continues into searchForDevice,
         * RESULT_CANCELED only shows a toast, and any other result code does nothing.
         */
        private void handleActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case ENABLE_BT_REQUEST_CODE:
                    if (resultCode == RESULT_OK) {
                        searchForDevice();
                        statusToaster.show(getResources().getString(R.string.bt_open_successful));
                    } else if (resultCode == RESULT_CANCELED) {
                        statusToaster.show(getResources().getString(R.string.bt_open_fail));
                    }
                    break;
            }
        }

        /**
         * Has three outcomes. With no adapter it only toasts. With the adapter off it asks the
         * system to turn it on and continues in handleActivityResult. With the adapter already on
         * it searches straight away.
         */
        private void enableBluetooth() {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                statusToaster.show(getResources().getString(R.string.bt_useless));
            } else if (!bluetoothAdapter.isEnabled()) {
                //请求打开蓝牙
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_CODE);
            } else {
                searchForDevice();
                statusToaster.show(getResources().getString(R.string.bt_opened));
            }
        }

        /**
         * When the stored address equals the default that loadSavedBtAddress falls back to, the
         * user picks a device in the scan dialog. Otherwise the service scans, and onScanUpdate
         * connects on a match while onScanOver falls back to the dialog.
         */
        private void searchForDevice() {
            String address = loadSavedBtAddress();
            if (address.equals("00:00:00:00:00:00")) {
                showDeviceScanDialog();
            } else {
                btService.startScan();
                showLoadingDialog(getResources().getString(R.string.device_searching));
            }
        }

        /**
         * BIND_AUTO_CREATE starts BTService if it is not running. The result arrives later through
         * btServiceConnection, so btService is still null right after this call.
         */
        public void bindBtService() {
            Intent intent = new Intent(appContext, BTService.class);
            bindService(intent, btServiceConnection, BIND_AUTO_CREATE);
        }

        public void setBtAddress(String address) {
            btAddress = address;
        }

        public void unbindBtService() {
            unbindService(btServiceConnection);
        }

        public String loadSavedBtAddress() {
            return (String) PreferenceStore.get(appContext, "app_data", "bt_address", "00:00:00:00:00:00");
        }

        /**
         * Persists whatever connectBtDevice last stored through setBtAddress. It is called only
         * after a successful connection.
         */
        public void saveBtAddress() {
            PreferenceStore.put(appContext, "app_data", "bt_address", getBtAddress());
        }

        public String getBtAddress() {
            return btAddress;
        }

    }

    /**
     * Binds AudioPlayService the same way BluetoothController binds BTService. The only consumer
     * of the bound service is the music player fragment.
     */
    private class AudioServiceController {
        private Context appContext;

        private ServiceConnection audioServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioService = ((AudioPlayService.AudioServiceBinder) service).getService();
                // Mirrors the Bluetooth binding: until this runs, the music player fragment has no
                // audio service.
                musicPlayerFragment.setAudioService(audioService);//稍后将从界面层向服务层传递数据，请首先将应用层模块与服务层建立连接
                AppLog.debug("MainActivity", "onServiceConnected Service: " + audioService.toString());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                AppLog.debug("MainActivity", "onServiceDisconnected Service: " + audioService.toString());
                audioService = null;
            }
        };

        public AudioServiceController(Context context) {
            appContext = context;
        }

        public void bindAudioService() {
            Intent intent = new Intent(appContext, AudioPlayService.class);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        public void unbindAudioService() {
            unbindService(audioServiceConnection);
        }

    }

    /**
     * Only sets the pace. Every 500 ms it posts MSG_TIMER, and the handler runs onTimerTick on the
     * main thread. Clearing timerRunning ends the loop after the current sleep, so one tick
     * already queued may still arrive. onTimerTick checks isConnected before doing any work.
     */
    private class DspTimerThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (timerRunning) {
                sendHandlerMessage(MSG_TIMER);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt does not stop the loop. Only timerRunning going false ends it.
                    e.printStackTrace();
                }
            }
            AppLog.debug("MainActivity", "TimerReadThread Over!");
        }
    }

    private TitleBarFragment titleFragment;
    private MainFragment mainFragment;
    private GeneralFragment generalFragment;
    private EqualizerFragment eqFragment;
    private SettingsFragment settingFragment;
    private MixerFragment mixerFragment;
    private DeviceScanDialog deviceScanDialog;
    private LoadingDialog loadingDialog;
    private EqFilterDialog inputDialog;
    private MessageDialog messageDialog;
    private BTService btService;
    private BluetoothController btController;
    private StatusToaster statusToaster;
    /**
     * currentTrack and trackTotal come from onTrackNumberUpdate, which accepts only values above
     * zero. tryRestoreMusicCache compares trackTotal with the cached count and uses currentTrack,
     * which is 1-based, to look up a cached name.
     */
    private int currentTrack;
    private int trackTotal;
    /**
     * Id of the track last reported by onTrackIdUpdate. onDeviceConnected resets it to 0, and it
     * is used to highlight the playing row in the track list.
     */
    private int currentTrackId;
    /**
     * Folder whose tracks are listed while the music list is in mode 1. The flat track index of a
     * row is this folder's trackStart plus the row.
     */
    private int selectedFolder;
    private int selectedTrackIndex;
    private MusicPlayerFragment musicPlayerFragment;
    private AudioPlayService audioService;
    private AudioServiceController audioServiceController;

    private A2dpController a2dpController;

    private PhoneReceiver phoneReceiver;

    private DspTimerThread timerThread;

    private static final int MSG_TIMER = 0x00;
    private static final int ENABLE_BT_REQUEST_CODE = 1;

    /**
     * Written on the main thread and read by DspTimerThread. volatile makes the stop visible to
     * the loop.
     */
    private volatile boolean timerRunning;

    /**
     * While false, readDspInput ignores polled input values. onInputSelected clears it for 4 s,
     * startTimerThread sets it and stopTimerThread clears it.
     */
    private boolean inputReadReady;
    /**
     * Both hold UI_STATE_* values. switchUiMode compares them to decide which fragment to show and
     * which to hide, then copies uiState into lastUiState.
     */
    private int uiState = UI_STATE_MAIN;
    private int lastUiState = UI_STATE_MAIN;

    /**
     * 1-based preset number. The device is sent callingMode - 1, and onDeviceConnected forces
     * values outside 1..8 back to 1.
     */
    private int callingMode = 0x01;

    /**
     * Input code as listed in EqConstants.INPUT_CODES. Code 2 drives the phone-side Bluetooth
     * player and code 7 the device's USB music. lastInputSource holds the previous code so
     * readDspInput can act only on a change.
     */
    private int inputSource = 2;
    private int lastInputSource = 2;

    private boolean usbConnected = false;

    /**
     * True once the full USB folder and track list is known, either loaded from the device or
     * restored from cache. It is cleared on disconnect, on USB removal and when a full reload
     * starts.
     */
    private boolean musicDataLoaded = false;

    /**
     * Debounce after USB appears. updateUsbState counts status updates and raises dspSyncPending
     * on the third one: it starts at 0 and counts 1, 2, 3, and 3 > 2 fires.
     */
    private boolean usbJustConnected = false;
    private int usbPollCount = 0;

    /**
     * Created as a field of the activity, so it belongs to the main thread. Timer ticks and every
     * delayed runnable in this class run there, alongside the fragment and dialog calls.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMER:
                    onTimerTick();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Ticks spent on the folder list. checkIdleFolder opens the playing folder once it passes 10,
     * which is 11 ticks, about 5.5 s. Touches and folder refreshes reset it.
     */
    private int idleTicks = 0;

    TitleBarListener titleBarListener = new TitleBarListener() {

        @Override
        public void onTitleBarClick(int type, boolean isChecked) {
            if (type == 1) {
                if (isChecked) {
                    btController.enableBluetooth();
                    // The title shows disconnected while connecting. Only onDeviceConnected sets
                    // it to true.
                    titleFragment.setConnected(false);
                } else {
                    btService.disconnect();
                    statusToaster.show(getResources().getString(R.string.dev_disconnected));
                    titleFragment.setConnected(false);
                    musicPlayerFragment.setConnected(false);
                }
            } else if (type == 0) {
                handleBackPressed();
            } else if (type == 2) {
                showInputDialog();
            }
        }
    };

    /**
     * Stops any music-info transfer, asks again after 1 s and marks folderRefreshPending.
     * onTrackId3Update consumes the flag and either restores the cached library or starts a device
     * reload.
     */
    private void startFolderRefresh() {
        resetIdleCounter();
        btService.stopMusicInfo();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btService.requestMusicInfo();
            }
        }, 1000);
        folderRefreshPending = true;
        musicPlayerFragment.setListMode(0, getResources().getString(R.string.folder_list));
        musicPlayerFragment.clearItems();
    }

    /**
     * Unlike startFolderRefresh, it requests again at once and marks fullReloadPending.
     * onTrackId3Update then wipes the cached counts, so the cache cannot be reused, and reloads
     * everything. It is reached from the refresh confirmation dialog.
     */
    private void startFullMusicReload() {
        musicDataLoaded = false;
        resetIdleCounter();
        btService.stopMusicInfo();
        btService.requestMusicInfo();
        fullReloadPending = true;
        musicPlayerFragment.setListMode(0, getResources().getString(R.string.folder_list));
        musicPlayerFragment.clearItems();
        musicPlayerFragment.clearSelection();
    }

    /**
     * Hands the service starting values with setValue rather than writeValue: the first volume
     * address, every channel gain, the eight route addresses, and cleared channel flags. It ends
     * with eqFragment.syncAll.
     */
    private void sendInitialDspParams() {
        int addr = DspAddresses.VOLUME_ADDRESSES[0];
        int dat = DspValueCodec.encodeLevel(false, 106);
        btService.setValue(addr, dat);

        dat = DspValueCodec.encodeLevel(false, 100);
        for (int i = 0; i < EqConstants.CHANNEL_COUNT; i++) {
            addr = DspAddresses.gainAddresses[i];
            btService.setValue(addr, dat);
        }

        btService.setValue(DspAddresses.routeAddresses[0], 6);
        btService.setValue(DspAddresses.routeAddresses[1], 12);
        btService.setValue(DspAddresses.routeAddresses[2], 15);
        btService.setValue(DspAddresses.routeAddresses[3], 18);
        btService.setValue(DspAddresses.routeAddresses[4], 22);
        btService.setValue(DspAddresses.routeAddresses[5], 23);
        btService.setValue(DspAddresses.routeAddresses[6], 0);
        btService.setValue(DspAddresses.routeAddresses[7], 0);

        for (int i = 0; i < EqConstants.CHANNEL_COUNT; i++) {
            btService.setChannelFlag(i, false);
        }
        eqFragment.syncAll();
    }

    /**
     * 关闭加载对话框
     */
    private void dismissLoadingDialog() {
        // The dismiss helpers all null their field, so the next show creates a fresh dialog
        // instead of reusing a dismissed one.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 显示扫描对话框
     */
    private void showDeviceScanDialog() {
        // One instance is reused while the field is set, and the isAdded check stops a second show
        // of the same fragment. Non-cancelable means only the listener's device pick closes it.
        if (deviceScanDialog == null) {
            deviceScanDialog = new DeviceScanDialog(this);
            deviceScanDialog.setListener(btScanDialogListener);
            deviceScanDialog.setCancelable(false);
        }
        if (!deviceScanDialog.isAdded()) {
            deviceScanDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    /**
     * 关闭扫描对话框
     */
    private void dismissDeviceScanDialog() {
        if (deviceScanDialog != null) {
            deviceScanDialog.dismiss();
            deviceScanDialog = null;
        }
    }

    /**
     * 显示输入选择对话框
     */
    private void showInputDialog() {
        if (inputDialog == null) {
            inputDialog = new EqFilterDialog();
            inputDialog.setListener(inputDialogListener);
        }
        if (!inputDialog.isAdded()) {
            inputDialog.show(getFragmentManager(), "dialog_style");
        }
    }

    /**
     * 关闭输入选择对话框
     */
    private void dismissInputDialog() {
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
    }

    /**
     * 关闭消息对话框
     */
    private void dismissMessageDialog() {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    /**
     * Slider edits are written straight to the device. On release, each channel slot holding both
     * channels is copied according to the global link direction.
     */
    ValueListener generalControlListener = new ValueListener() {

        @Override
        public void onValueChanged(int addr, int dat) {
            AppLog.debug("MainActivity", "General Control - Addr: " + addr + " Dat: " + dat);
            btService.writeValue(addr, dat);
        }

        @Override
        public void onReleased() {
            // Only the first ten slots are checked. For a linked slot, direction 1 copies the in
            // key onto the out key, 2 copies the other way, and any other value copies nothing.
            for (int i = 0; i < 10; i++) {
                ChannelSlot channelSlot = btService.getChannelSlot(i);
                if (channelSlot.hasBothChannels()) {
                    int inKey = channelSlot.getInKey();
                    int outKey = channelSlot.getOutKey();
                    switch (ChannelSlot.getLinkDirection()) {
                        case 1:
                            copyChannelSettings(inKey, outKey);
                            break;
                        case 2:
                            copyChannelSettings(outKey, inKey);
                            break;
                    }
                }
            }
        }
    };

    ChartUpdateListener eqControlListener = new ChartUpdateListener() {

        @Override
        public void writeParameter(int addr, int dat) {
            AppLog.debug("MainActivity", "EQ Control - Addr: " + addr + " Dat: " + dat);
            btService.writeValue(addr, dat);
        }

        @Override
        public void onBackClick() {
            handleBackPressed();
        }
    };

    /**
     * Copies both the general-page and the EQ-page settings from source to target. Each page is
     * refreshed right after its copy, so both pages show the copied values.
     */
    private void copyChannelSettings(int sourceIndex, int targetIndex) {
        generalFragment.copyTrackSettings(sourceIndex, targetIndex);
        generalFragment.refreshAll();
        eqFragment.copyEq(sourceIndex, targetIndex);
        eqFragment.refreshAll();
    }

    /**
     * 显示消息对话框
     *
     * @param type 对话框类型
     * @param message 提示信息
     */
    private void showMessageDialog(int type, String message) {
        // type selects what messageDialogListener does on confirm: 0 finishes the activity and 1
        // starts a full music reload. Type and message are set after show, so a reused instance
        // also gets the new text.
        if (messageDialog == null) {
            messageDialog = new MessageDialog();
            messageDialog.setListener(messageDialogListener);
            messageDialog.setCancelable(false);
        }
        if (!messageDialog.isAdded()) {
            messageDialog.show(getFragmentManager(), "message_dialog");
        }
        messageDialog.setType(type);
        messageDialog.setMessage(message);
    }

    /**
     * 显示加载对话框
     */
    private void showLoadingDialog(String message) {
        // Shown once per instance: until its show has run, isAdded() is still false, and a second
        // show of the same fragment would fail.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.show(getFragmentManager(), "dialog_style");
        }
        // Repeated calls while a dialog is open only change its text and restart the progress
        // display. Many callbacks rely on this, showing it in turn for connecting, downloading and
        // reloading.
        loadingDialog.setMessage(message);
        loadingDialog.startProgress();
    }

    /**
     * Each pair setter numbers its choices on from the previous pair. Front uses 1 and 2, rear 3
     * and 4, sw 5 and 6, group 4 7 and 8. For example, rear 3 copies channel 2 onto 3, rear 4
     * copies 3 onto 2, and any other value only unlinks. The chosen value is saved for
     * onServiceConnected to restore.
     */
    EqController settingControlListener = new EqController() {

        @Override
        public void setFrontSource(int sourceId) {
            AppLog.debug("MainActivity", "onSoundFrontChange: " + sourceId);
            generalFragment.setFrontLinked(sourceId);
            eqFragment.setPairEnabled01(sourceId);
            if (sourceId == 1) { // 以0为基准,1跟随0
                copyChannelSettings(0, 1);
            } else if (sourceId == 2) { // 以1为基准,0跟随1
                copyChannelSettings(1, 0);
            }
            PreferenceStore.put(getApplicationContext(), "app_data", "sync_front", sourceId);
        }

        @Override
        public void setRearSource(int sourceId) {
            AppLog.debug("MainActivity", "onSoundRearChange: " + sourceId);
            generalFragment.setRearLinked(sourceId);
            eqFragment.setPairEnabled23(sourceId);
            if (sourceId == 3) {
                copyChannelSettings(2, 3);
            } else if (sourceId == 4) {
                copyChannelSettings(3, 2);
            }
            PreferenceStore.put(getApplicationContext(), "app_data", "sync_rear", sourceId);
        }

        @Override
        public void setSwSource(int sourceId) {
            AppLog.debug("MainActivity", "onSoundSWChange: " + sourceId);
            generalFragment.setSideLinked(sourceId);
            eqFragment.setPairEnabled45(sourceId);
            if (sourceId == 5) {
                copyChannelSettings(4, 5);
            } else if (sourceId == 6) {
                copyChannelSettings(5, 4);
            }
            PreferenceStore.put(getApplicationContext(), "app_data", "sync_sw", sourceId);
        }

        @Override
        public void setGroup4Source(int sourceId) {
            AppLog.debug("MainActivity", "onSoundBChange: " + sourceId);
            generalFragment.setSubLinked(sourceId);
            eqFragment.setPairEnabled67(sourceId);
            if (sourceId == 7) {
                copyChannelSettings(6, 7);
            } else if (sourceId == 8) {
                copyChannelSettings(7, 6);
            }
            PreferenceStore.put(getApplicationContext(), "app_data", "sync_b", sourceId);
        }

        // Values 1 to 4 make channel 0 to 3 the source that is propagated to every other channel.
        // Any other value only sets the link mode, and nothing here is persisted.
        @Override
        public void setLinkAllSource(int sourceId) {
            AppLog.debug("MainActivity", "onSoundAllChange: " + sourceId);
            generalFragment.setLinkMode(sourceId);
            eqFragment.setLinkEnabled(sourceId);
            if (sourceId == 1) {
                copyChannelToLinked(0);
            } else if (sourceId == 2) {
                copyChannelToLinked(1);
            } else if (sourceId == 3) {
                copyChannelToLinked(2);
            } else if (sourceId == 4) {
                copyChannelToLinked(3);
            }
        }

        @Override
        public void unlinkAll() {
            statusToaster.show(getResources().getString(R.string.sound_all_selected));
        }

        @Override
        public void writeParameter(int address, int data) {
            AppLog.debug("MainActivity", "Setting Control - Addr: " + address + " Dat: " + data);
            btService.writeValue(address, data);
        }

        @Override
        public void setPasswordLock(boolean ok) {
            if (ok) {
                statusToaster.show(getResources().getString(R.string.password_setup_ok));
            } else {
                statusToaster.show(getResources().getString(R.string.password_setup_fail));
            }
        }

        // Runs only when connected and the mode differs. The loading dialog stays up until the
        // service reports onCallModeSuccess, which calls readAll, and then onDataReceived sees
        // updated data and dismisses it.
        @Override
        public void recallMode(int mode) {
            if (btService.isConnected()) {
                if (callingMode != mode) {
                    callingMode = mode;
                    mainFragment.setSelectedDspMode(callingMode);
                    showLoadingDialog(getResources().getString(R.string.calling_mode));
                    btService.recallMode(callingMode - 1);
                }
            } else {
                statusToaster.show(getResources().getString(R.string.device_disconnected));
            }
        }

        // The device gets mode - 1. onModeSaved receives the 0-based number back and adds 1 before
        // updating both pages.
        @Override
        public void saveMode(int mode, byte[] data) {
            if (btService.isConnected()) {
                btService.saveMode(mode - 1, data);
            } else {
                statusToaster.show(getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void deleteMode(int addr) {
            if (btService.isConnected()) {
                // & binds tighter than |, so only the low byte of addr is kept. For example, addr
                // 0x103 gives 0xB500 | 0x03 = 0xB503.
                int dat = 0xB500 | addr & 0xFF;
                btService.writeValue(3097, dat);
                // Polling stops during the reset. After 3 s the session is read again with
                // resetDeviceSession. The timer runs again only when onDeviceConnected calls
                // startTimerThread.
                stopTimerThread();
                showLoadingDialog(getResources().getString(R.string.reset_preset_ing));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        resetDeviceSession(true);
                    }
                }, 3000);
            } else {
                statusToaster.show(getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void resetFactory() {
            if (btService.isConnected()) {
                // Same pattern as deleteMode with a fixed value and a 5 s wait. disableLink also
                // clears the general page's link state first.
                btService.writeValue(3097, 42406);
                stopTimerThread();
                generalFragment.disableLink();
                showLoadingDialog(getResources().getString(R.string.reset_factory_ing));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        resetDeviceSession(true);
                    }
                }, 5000);
            } else {
                statusToaster.show(getResources().getString(R.string.device_disconnected));
            }
        }
    };

    MixerListener mixerControlListener = new MixerListener() {

        @Override
        public void setMixerValue(int addr, int dat) {
            AppLog.debug("MainActivity", "Mixer Control - Addr: " + addr + " Dat: " + dat);
            btService.writeValue(addr, dat);
        }
    };

    MainListener mainControlListener = new MainListener() {

        @Override
        public void setDspValue(int addr, int dat) {
            AppLog.debug("MainActivity", "Main Control - Addr: " + addr + " Dat: " + dat);
            btService.writeValue(addr, dat);
        }

        @Override
        public void onAdvancedToggled(boolean ok) {
            if (!ok) {
                statusToaster.show(getResources().getString(R.string.password_incorrect));
            }
        }

        // Same guard and device call as recallMode. Here the settings page is updated, because the
        // main page made the selection itself.
        @Override
        public void onDspModeSelected(int mode) {
            if (btService.isConnected()) {
                if (callingMode != mode) {
                    callingMode = mode;
                    settingFragment.setCurrentMode(callingMode);
                    showLoadingDialog(getResources().getString(R.string.calling_mode));
                    btService.recallMode(callingMode - 1);
                }
            } else {
                statusToaster.show(getResources().getString(R.string.device_disconnected));
            }
        }

        @Override
        public void onInputSelected(int index) {
            // INPUT_CODES maps a list row to an input number. Input numbers are 1-based, so
            // input_item is indexed with input - 1.
            int input = EqConstants.INPUT_CODES[index];
            AppLog.debug("MainActivity", "input: " + getResources().getStringArray(R.array.input_item)[input - 1]);
            // Code 7 is refused while no USB medium is known to be present.
            if (input == 7 && !usbConnected) {
                statusToaster.show(getResources().getString(R.string.no_media));
            } else {
                btService.writeValue(3085, input);
                // When disconnected, no poll will report the input, so it is stored locally. When
                // connected, readDspInput picks it up once inputReadReady returns.
                if (!btService.isConnected()) {
                    inputSource = input;
                }
                titleFragment.setInputText(input);
                mainFragment.selectInput(input);
                mixerFragment.setMixerType(input);

                // For the next 4 s polled inputs are ignored, so readDspInput does not override
                // the selection just shown.
                inputReadReady = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputReadReady = true;
                    }
                }, 4000);
            }
        }

        @Override
        public void onPageSelected(int type) {
            // type uses the UI_STATE_* numbering, and switchUiMode does the actual page change.
            uiState = type;
            switchUiMode();
        }
    };

    MusicPlayerListener musicPlayerListener = new MusicPlayerListener() {

        @Override
        public void onFolderListRequested() {
            musicPlayerFragment.setListMode(0, getResources().getString(R.string.folder_list));
            musicPlayerFragment.clearItems();
            musicPlayerFragment.clearSelection();
            fillFolderList();
        }

        @Override
        public void onPlayerCommand(int command) {
            if (command == 0) {
                btService.sendMusicCommand(0);
            } else if (command == 1) {
                btService.sendMusicCommand(1);
            } else if (command == 3) {
                if (musicPlayerFragment.isRandomMode()) {
                    playRandomTrack();
                } else {
                    btService.sendMusicCommand(3);
                }
            } else if (command == 4) {
                if (musicPlayerFragment.isRandomMode()) {
                    playRandomTrack();
                } else {
                    btService.sendMusicCommand(4);
                }
            } else if (command == 5) {
                btService.sendMusicCommand(5);
            }
        }

        @Override
        public void onRefreshRequested() {
            // Nothing happens while disconnected. Once the library is loaded, a confirmation (type
            // 1) precedes a full reload; before that, only a toast appears.
            if (btService.isConnected()) {
                if (musicDataLoaded) {
                    showMessageDialog(1, getResources().getString(R.string.msg_refresh));
                } else {
                    statusToaster.show(getResources().getString(R.string.folder_info_updating));
                }
            }
        }

        @Override
        public void onPlayListItemSelected(int index) {
            AppLog.debug("MainActivity", "onMusicPlayerPlayListItemSelected: " + index);
            // List mode 0 is the folder list and mode 1 a folder's tracks. For example, a folder
            // whose trackStart is 40 plays flat track 43 for row 3.
            if (musicPlayerFragment.getListMode() == 0) {
                selectFolder(index);
            } else if (musicPlayerFragment.getListMode() == 1) {
                selectedTrackIndex = index;
                btService.playTrack(btService.getFolder(selectedFolder).getTrackStart() + selectedTrackIndex);
                musicPlayerFragment.setPlayingItem(selectedTrackIndex);
            }
        }

        @Override
        public void onPlayListItemTouch(int index) {
            AppLog.debug("MainActivity", "onMusicPlayerPlayListItemTouch: " + index);
            if (musicPlayerFragment.getListMode() == 0) {
                resetIdleCounter();
            }
        }

        // The mode is encoded into address 3098, the same address onDeviceConnected decodes to
        // show the mode after connecting.
        @Override
        public void onRepeatModeChanged(int mode) {
            if (btService.isConnected()) {
                musicPlayerFragment.setRepeatMode(mode);
                btService.writeValue(3098, DspValueCodec.encodeRepeatMode(false, mode));
            }
        }

        // Unlike onInputSelected, this neither changes inputSource nor updates the other pages.
        // The next poll in readDspInput picks up the new input.
        @Override
        public void onInputChanged(int input) {
            if (btService.isConnected()) {
                AppLog.debug("MainActivity", "onMusicPlayerInputChange: " + input);
                if (input == 7 && !usbConnected) {
                    statusToaster.show(getResources().getString(R.string.no_media));
                } else {
                    btService.writeValue(3085, input);
                    if (input == 2) {
                        musicPlayerFragment.stopBluetoothPlayer();
                    } else if (input == 7) {
                        btService.setUsbMode(false);
                    }
                }
            }
        }
    };

    /**
     * Set whenever a call starts while connected on input 7. Command 1 is sent only if play state
     * is 2, and when the call ends command 0 is sent only if play state is 3 and this flag is set.
     */
    private boolean wasInCall = false;
    PhoneCallListener phoneCallListener = new PhoneCallListener() {

        @Override
        public void onInCalling() {
            AppLog.debug("MainActivity", "onInCalling");
            if (btService.isConnected() && inputSource == 7) {
                if (btService.getPlayState() == 2) {
                    btService.sendMusicCommand(1);
                }
                wasInCall = true;
            }
        }

        @Override
        public void onOutCalling() {
            AppLog.debug("MainActivity", "onOutCalling");
            if (btService.isConnected() && inputSource == 7) {
                if (btService.getPlayState() == 3 && wasInCall) {
                    btService.sendMusicCommand(0);
                }
                wasInCall = false;
            }
        }
    };

    /**
     * A new A2DP link starts the phone player only when input 2 is selected. Losing the link
     * always stops it.
     */
    A2dpListener a2dpListener = new A2dpListener() {

        @Override
        public void onA2dpConnecting() {
            AppLog.debug("MainActivity", "onAudioA2dpConnecting");
            statusToaster.show(getResources().getString(R.string.bt_audio_connecting));
        }

        @Override
        public void onA2dpConnected() {
            AppLog.debug("MainActivity", "onAudioA2dpConnected");
            statusToaster.show(getResources().getString(R.string.bt_audio_connected));
            if (inputSource == 2) {
                musicPlayerFragment.startBluetoothPlayer();
            }
        }

        @Override
        public void onA2dpDisconnected() {
            AppLog.debug("MainActivity", "onAudioA2dpDisconnected");
            statusToaster.show(getResources().getString(R.string.bt_audio_disconnected));
            musicPlayerFragment.stopBluetoothPlayer();
        }

    };

    BtServiceListener btServiceListener = new BtServiceListener() {

        @Override
        public void onConnecting() {
            AppLog.debug("MainActivity", "设备连接中...");
            statusToaster.show(getResources().getString(R.string.dev_connecting));
            showLoadingDialog(getResources().getString(R.string.dev_connecting));
        }

        // Every scan result is compared with the saved address. The first match stops the scan and
        // connects, and non-matching results are ignored.
        @Override
        public void onScanUpdate(String address) {
            AppLog.debug("MainActivity", "onBTScanUpdate: " + address);
            String btAddress = btController.loadSavedBtAddress();
            if (btAddress.equals(address)) {
                btService.stopScan();
                connectBtDevice(address);
            }
        }

        @Override
        public void onConnected() {
            AppLog.debug("MainActivity", "设备连接成功!");
            statusToaster.show(getResources().getString(R.string.dev_connect_ok));
            showLoadingDialog(getResources().getString(R.string.dev_connect_ok));
            // Reads the full session, with requestValue for three addresses then readAll(true).
            // The address is saved only after the connection has succeeded.
            resetDeviceSession(true);
            btController.saveBtAddress();
        }

        @Override
        public void onConnectFailed() {
            AppLog.debug("MainActivity", "设备连接失败!");
            statusToaster.show(getResources().getString(R.string.dev_connect_fail));
            titleFragment.setConnected(false);
            musicPlayerFragment.setConnected(false);
            dismissLoadingDialog();
        }

        @Override
        public void onDisconnected() {
            // Clears library and sync state and releases the audio link. Stopping the timer means
            // no tick polls a disconnected service.
            musicDataLoaded = false;
            dspSyncPending = false;

            a2dpController.release();
            stopTimerThread();
        }

        @Override
        public void onDownloadResult(boolean isOK) {
            AppLog.debug("MainActivity", "onDSPDownloadSuccess: " + isOK);
            if (isOK) {
                statusToaster.show(getResources().getString(R.string.downloading_ok));
                // A successful download leads into onDeviceConnected, as does onReloadSuccess. A
                // failed download only closes the loading dialog.
                onDeviceConnected();
            } else {
                dismissLoadingDialog();
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            // Only acts once the service reports the data as updated. Setting dspSyncPending lets
            // the next tick resume music loading if the music page is open.
            if (btService.isDataUpdated()) {
                dspSyncPending = true;
                settingFragment.refresh();
                dismissLoadingDialog();
            }
        }

        @Override
        public void onReloading() {
            statusToaster.show(getResources().getString(R.string.reloading));
            showLoadingDialog(getResources().getString(R.string.reloading));
        }

        @Override
        public void onReloadSuccess() {
            // onDeviceConnected runs 500 ms after the reload report, on the main-thread handler.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    AppLog.debug("MainActivity", "onReloadSuccess");
                    statusToaster.show(getResources().getString(R.string.reloading_ok));
                    onDeviceConnected();
                }
            }, 500);
        }

        @Override
        public void onProgressUpdate(int progress) {
            updateLoadingProgress(progress);
        }

        @Override
        public void onModeSaved(int mode) {
            statusToaster.show(getResources().getString(R.string.save_ok));
            callingMode = mode + 1;
            mainFragment.setSelectedDspMode(callingMode);
            settingFragment.setCurrentMode(callingMode);
        }

        @Override
        public void onSaveSuccess() {
            statusToaster.show(getResources().getString(R.string.save_ok));
            settingFragment.refresh();
        }

        @Override
        public void onCallingMode() {
            showLoadingDialog(getResources().getString(R.string.calling_mode));
        }

        @Override
        public void onCallModeSuccess() {
            statusToaster.show(getResources().getString(R.string.call_mode_ok));
            btService.readAll(false);
        }

        @Override
        public void onDownloading() {
            showLoadingDialog(getResources().getString(R.string.downloading));
        }

        @Override
        public void onScanOver() {
            AppLog.debug("MainActivity", "onBTScanOver");
            statusToaster.show(getResources().getString(R.string.no_match_device));
            dismissLoadingDialog();
            showDeviceScanDialog();
        }

        @Override
        public void onTrackNumberUpdate(int trackCurrent, int trackTotal) {
            if (btService.isConnected()) {
                if (trackCurrent > 0 && trackTotal > 0) {
                    currentTrack = trackCurrent;
                    MainActivity.this.trackTotal = trackTotal;
                    musicPlayerFragment.setTrackNumber(currentTrack, MainActivity.this.trackTotal);
                }
            }
        }

        @Override
        public void onPlayStatusUpdate(int trackTime, int timeTotal) {
            if (btService.isConnected()) {
                musicPlayerFragment.setPlayTime(trackTime);
                musicPlayerFragment.setTotalTime(timeTotal);
            }
        }

        @Override
        public void onRepeatModeUpdate(int mode) {
            musicPlayerFragment.setRepeatMode(mode);
        }

        @Override
        public void onUsbStateUpdate(int usbState, int playState) {
            if (btService.isConnected()) {
                updateUsbState();
            }
        }

        @Override
        public void onPlayTimeUpdate(int position, int length) {
            if (btService.isConnected()) {
                musicPlayerFragment.setPlayPosition(position);
                musicPlayerFragment.setPlayLength(length);
                // In random mode on USB, a track with at most one unit left jumps to a random
                // track. For example, length 200 at position 199 leaves 1 and triggers the jump.
                if (usbConnected && musicPlayerFragment.isRandomMode()
                        && musicPlayerFragment.getPlayLength() - musicPlayerFragment.getPlayPosition() <= 1) {
                    playRandomTrack();
                }
            }
        }

        @Override
        public void onFolderNumberUpdate(int folderIndex, int trackIndex) {
            if (btService.isConnected()) {
                musicPlayerFragment.setFolderIndex(folderIndex);
                musicPlayerFragment.setTrackIndex(trackIndex);
            }
        }

        @Override
        public void onMusicReloadOver() {
            AppLog.debug("MainActivity", "onMusicPlayerReloadOver");
            musicDataLoaded = true;
            // Posted rather than run inline, so the cache writes in saveMusicInfo run later on the
            // main thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    saveMusicInfo();
                    AppLog.debug("MainActivity", "saveMusicPlayerInfoOver");
                }
            });
        }

        @Override
        public void onTrackIdUpdate(int trackId) {
            if (btService.isConnected()) {
                // Acts only on the music page with USB input active and a new id. Id 0 is ignored
                // after the change test, and currentTrackId is updated only for ids above zero.
                if (uiState == UI_STATE_MUSIC
                        && inputSource == 7
                        && usbConnected
                        && trackId != currentTrackId) {

                    if (trackId > 0) {
                        currentTrackId = trackId;
                        int targetFolder = btService.findFolderOfTrack(currentTrackId);
                        // A found folder updates the titles. In track-list mode, the same folder
                        // only moves the highlight, while another folder is opened with
                        // selectFolder. A negative result means the loaded library lacks the
                        // track, so info is requested again unless a refresh or reload is already
                        // pending.
                        if (targetFolder >= 0) {
                            if (musicPlayerFragment.getListMode() == 1) {
                                if (targetFolder == selectedFolder) {
                                    musicPlayerFragment.clearSelection();
                                    int folderTrackStart = btService.getFolder(selectedFolder).getTrackStart();
                                    int folderTrackCount = btService.getFolder(selectedFolder).getTrackCount();
                                    // Scans the folder's contiguous slice of the flat track list.
                                    // The row of the matching track is its offset from trackStart.
                                    for (int trackIdx = 0; trackIdx < folderTrackCount; trackIdx++) {
                                        TrackEntry trackEntry = btService.getTrack(folderTrackStart + trackIdx);
                                        if (currentTrackId == trackEntry.getId()) {
                                            musicPlayerFragment.setPlayingItem(trackIdx);
                                            musicPlayerFragment.scrollToItem(trackIdx);
                                            break;
                                        }
                                    }
                                } else {
                                    selectFolder(targetFolder);
                                }
                            }
                            int trackFlatIndex = btService.findTrackIndex(currentTrackId);
                            musicPlayerFragment.setFolderTitle(btService.getFolder(targetFolder).getName());
                            musicPlayerFragment.setTrackTitle(btService.getTrack(trackFlatIndex).getName());
                        } else {
                            if (!folderRefreshPending && !fullReloadPending) {
                                btService.requestMusicInfo();
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onFolderInfoUpdate(int folderIndex) {
            // While the library loads, each folder is added as it arrives, but only when the
            // folder list is showing.
            if (usbConnected && musicPlayerFragment.getListMode() == 0) {
                musicPlayerFragment.addFolderItem(folderIndex, btService.getFolder(folderIndex).getName());//加载界面元素
            }
        }

        @Override
        public void onFolderId3Update() {
            if (usbConnected) {
                AppLog.debug("MainActivity", "onMusicPlayerFolderID3Update: ID3-Folder");
                musicPlayerFragment.setFolderTitle(btService.getCurrentFolder().getName());
            }
        }

        @Override
        public void onTrackId3Update() {
            if (usbConnected) {
                AppLog.debug("MainActivity", "onMusicPlayerTrackID3Update: ID3-Track");
                musicPlayerFragment.setTrackTitle(btService.getCurrentTrack().getName());

                // A folder refresh reuses the library when it is already loaded or the cache check
                // passes. The max folder index becomes count - 1 so fillFolderList visits every
                // folder, for example 12 folders give indices 0 to 11. Otherwise the device
                // reloads.
                if (folderRefreshPending) {
                    folderRefreshPending = false;
                    if (musicDataLoaded || tryRestoreMusicCache()) {
                        musicDataLoaded = true;
                        int folderCount = btService.getFolderCount();

                        btService.setMaxFolderIndex(folderCount - 1);
                        fillFolderList();
                        dismissLoadingDialog();
                    } else {
                        btService.reloadMusicInfo();
                    }
                } else if (fullReloadPending) {
                    fullReloadPending = false;
                    // Zeroing both cached counts makes tryRestoreMusicCache fail until
                    // saveMusicInfo writes new counts after this reload.
                    PreferenceStore.put(getApplicationContext(), "app_data", "folder_max", 0);
                    PreferenceStore.put(getApplicationContext(), "app_data", "track_max", 0);
                    btService.reloadMusicInfo();
                }
            }
        }

        @Override
        public void onTrackInfoUpdate(int flatIndex) {
            if (usbConnected) {
                // The first track arriving (flat index 0) means loading is under way, so the
                // loading dialog closes and the idle count restarts.
                if (flatIndex == 0) {
                    resetIdleCounter();
                    dismissLoadingDialog();
                }
                if (musicPlayerFragment.getListMode() == 1) {
                    int folderTrackStart = btService.getFolder(selectedFolder).getTrackStart();
                    TrackEntry trackEntry = btService.getTrack(flatIndex);
                    // Only tracks of the open folder are added. The row is the flat index minus
                    // the folder's trackStart, for example flat 45 in a folder starting at 40
                    // becomes row 5.
                    if (selectedFolder == trackEntry.getFolderIndex()) {
                        int displayIdx = flatIndex - folderTrackStart;
                        musicPlayerFragment.addTrackItem(displayIdx, displayIdx, trackEntry.getName());
                        if (currentTrackId == trackEntry.getId()) {
                            musicPlayerFragment.setPlayingItem(displayIdx);
                        }
                    }
                }
                // Shows a 1-based position over the total, for example flat index 0 with 120
                // tracks gives "1\n120".
                musicPlayerFragment.setTrackIndexText(String.format("%d\n%d", flatIndex + 1, trackTotal));
            }
        }
    };

    /**
     * folderRefreshPending and fullReloadPending are set by startFolderRefresh and
     * startFullMusicReload and consumed by onTrackId3Update. dspSyncPending is consumed by
     * handlePendingSync on the next tick.
     */
    private boolean folderRefreshPending = false;
    private boolean fullReloadPending = false;
    private boolean dspSyncPending = false;

    DeviceScanListener btScanDialogListener = new DeviceScanListener() {

        @Override
        public void onDeviceSelected(String address) {
            // Connects first and then closes the dialog. Closing nulls the field, so a later scan
            // shows a new dialog.
            connectBtDevice(address);
            dismissDeviceScanDialog();
        }
    };

    EqFilterListener inputDialogListener = new EqFilterListener() {

        @Override
        public void onFillItems() {
            inputDialog.setTitle(getResources().getString(R.string.input_title));
            for (int i = 0; i < EqConstants.INPUT_CODES.length; i++) {
                // Row i is labelled with the input_item entry for INPUT_CODES[i], whose codes are
                // 1-based.
                inputDialog.setItem(i, getResources().getStringArray(R.array.input_item)[EqConstants.INPUT_CODES[i] - 1]);
            }
        }

        @Override
        public void onItemSelected(int index) {
            int input = EqConstants.INPUT_CODES[index];
            AppLog.debug("MainActivity", "input: " + getResources().getStringArray(R.array.input_item)[input - 1]);
            // Only the device is told. The title, main page and mixer follow when readDspInput
            // reports the new input.
            btService.writeValue(3085, input);
            dismissInputDialog();
        }

    };

    MessageDialogListener messageDialogListener = new MessageDialogListener() {

        @Override
        public void onResult(int type, boolean sure) {
            // The dialog is dismissed and nulled before acting, so a later showMessageDialog
            // creates a new one.
            dismissMessageDialog();
            if (type == 0) {
                if (sure) {
                    finish();
                }
            } else if (type == 1) {
                if (sure) {
                    startFullMusicReload();
                    showLoadingDialog(getResources().getString(R.string.folder_info_updating));
                }
            }
        }
    };

    /**
     * Values 0 to 4 match the page types MainFragment passes to onPageSelected. 5 is the main
     * page, to which handleBackPressed returns.
     */
    private static final int UI_STATE_GENERAL = 0;
    private static final int UI_STATE_EQUALIZER = 1;
    private static final int UI_STATE_SETTING = 2;
    private static final int UI_STATE_MIXER = 3;
    private static final int UI_STATE_MUSIC = 4;
    private static final int UI_STATE_MAIN = 5;

    /**
     * The cache is reused only if both cached counts are above zero, the cached track count equals
     * trackTotal, there are more than 10 tracks, and both the cached name and the cached folder
     * name of the current track match the device's ID3 names. With 10 or fewer tracks it always
     * fails.
     */
    private boolean tryRestoreMusicCache() {
        int cachedFolders = (int) PreferenceStore.get(this, "app_data", "folder_max", 0);
        int cachedTracks = (int) PreferenceStore.get(this, "app_data", "track_max", 0);
        if (cachedFolders > 0 && cachedTracks > 0 && cachedTracks == trackTotal) {
            if (cachedTracks > 10) {
                // currentTrack is 1-based and the cache is indexed from 0, so track 5 is looked up
                // as entry 4.
                String cachedTrackName = TrackDataStore.getTrackName(this, currentTrack - 1);
                String id3TrackName = btService.getCurrentTrack().getName();
                AppLog.debug("MainActivity", "trackStr: " + cachedTrackName + "  trackStrID3: " + id3TrackName);
                if (cachedTrackName.equals(id3TrackName)) {
                    String cachedFolderName = TrackFolderStore.getFolderName(this, TrackDataStore.getFolderIndex(this, currentTrack - 1));
                    String id3FolderName = btService.getCurrentFolder().getName();
                    AppLog.debug("MainActivity", "folderStr: " + cachedFolderName + "  folderID3: " + id3FolderName);
                    if (cachedFolderName.equals(id3FolderName)) {
                        btService.setFolderCount(cachedFolders);
                        btService.setTrackCount(cachedTracks);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Called from DspTimerThread. Handler.sendMessage may be called from any thread, and the
     * message is handled on the main thread.
     */
    private synchronized void sendHandlerMessage(int what) {
        Message message = Message.obtain();
        message.what = what;
        handler.sendMessage(message);
    }

    /**
     * Configures the service before connect and points the A2DP controller at the same address, so
     * the audio link uses the device being connected.
     */
    private void connectBtDevice(String address) {
        AppLog.debug("MainActivity", "startBTService: " + address);
        btController.setBtAddress(address);
        a2dpController.setDevice(address);
        btService.setAddressRange(3643, 3102);
        btService.setDeviceType(com.bravevel.rkeqchart_application_12.constant.EqConstants.DEVICE_TYPE);
        btService.setStatusAddress(3095);
        btService.connect(address);
    }

    /**
     * Asks for three single addresses and then a full read. sync is passed through to readAll
     * unchanged.
     */
    private void resetDeviceSession(boolean sync) {
        btService.requestValue(3595);
        btService.requestValue(3607);
        btService.requestValue(3619);
        btService.readAll(sync);
    }

    /**
     * Unlike copyChannelSettings, this copies one channel onto all others and triggers no refresh
     * here.
     */
    private void copyChannelToLinked(int sourceIndex) {
        generalFragment.propagateTrackLink(sourceIndex);
        eqFragment.copyToOthers(sourceIndex);
    }

    /**
     * Rebuilds the list in track mode, titled with the folder name plus "/". It adds every track
     * of the folder's flat range, for example trackStart 40 and count 12 give flat 40 to 51 as
     * rows 0 to 11. It highlights and scrolls to the playing track, or scrolls to the top when
     * that track is not in the folder.
     */
    private void selectFolder(int index) {
        selectedFolder = index;
        musicPlayerFragment.setListMode(1, btService.getFolder(selectedFolder).getName() + "/");
        musicPlayerFragment.clearItems();
        musicPlayerFragment.clearSelection();
        int folderTrackStart = btService.getFolder(selectedFolder).getTrackStart();
        int folderTrackCount = btService.getFolder(selectedFolder).getTrackCount();
        boolean matchFound = false;
        for (int trackIdx = 0; trackIdx < folderTrackCount; trackIdx++) {
            TrackEntry trackEntry = btService.getTrack(folderTrackStart + trackIdx);
            musicPlayerFragment.addTrackItem(trackIdx, trackIdx, trackEntry.getName());
            if (currentTrackId == trackEntry.getId()) {
                musicPlayerFragment.setPlayingItem(trackIdx);
                musicPlayerFragment.scrollToItem(trackIdx);
                matchFound = true;
            }
        }
        if (!matchFound) {
            musicPlayerFragment.scrollToItem(0);
        }
    }

    private void updateLoadingProgress(int value) {
        if (loadingDialog != null) {
            loadingDialog.setProgress(value);
        }
    }

    /**
     * Reached from the back key, the title bar and the EQ page. Any sub-page returns to main, and
     * the main page asks before exiting.
     */
    private void handleBackPressed() {
        switch (uiState) {
            case UI_STATE_GENERAL:
            case UI_STATE_EQUALIZER:
            case UI_STATE_SETTING:
            case UI_STATE_MIXER:
            case UI_STATE_MUSIC:
                uiState = UI_STATE_MAIN;
                switchUiMode();
                break;
            case UI_STATE_MAIN:
                showExitConfirm();
                break;
        }
    }

    private void showExitConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.exit_warn));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MainActivity.this.finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Does work only when uiState changed. Each sub-page is shown in place of main, and returning
     * to main hides only the page being left, so at most one sub-page must be visible at a time.
     */
    private void switchUiMode() {
        AppLog.debug("MainActivity", "switchUI");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (uiState != lastUiState) {
            // Leaving the music page before the library finished loading stops the transfer and
            // empties the list, so the next visit starts a new load.
            if (lastUiState == UI_STATE_MUSIC && !musicDataLoaded) {
                btService.stopMusicInfo();
                musicPlayerFragment.setListMode(0, getResources().getString(R.string.folder_list));
                musicPlayerFragment.clearItems();
                musicPlayerFragment.clearSelection();
            }
            switch (uiState) {
                case UI_STATE_GENERAL:
                    ft.show(generalFragment).hide(mainFragment).commit();
                    generalFragment.refreshAll();
                    break;
                case UI_STATE_EQUALIZER:
                    ft.show(eqFragment).hide(mainFragment).commit();
                    // The EQ page forces landscape and hides the title bar. Going back to main
                    // restores portrait and the title bar, and onConfigurationChanged redraws the
                    // chart.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    titleFragment.setRootVisible(false);
                    break;
                case UI_STATE_SETTING:
                    ft.show(settingFragment).hide(mainFragment).commit();
                    settingFragment.setCurrentMode(callingMode);
                    settingFragment.refresh();
                    break;
                case UI_STATE_MIXER:
                    ft.show(mixerFragment).hide(mainFragment).commit();
                    mixerFragment.setMixerType(inputSource);
                    break;
                case UI_STATE_MUSIC:
                    ft.show(musicPlayerFragment).hide(mainFragment).commit();
                    musicPlayerFragment.resetPlayer();
                    // Cleared because the branch below already starts the music sync that
                    // handlePendingSync would otherwise repeat.
                    dspSyncPending = false;
                    if (inputSource == 7 && usbConnected) {
                        if (!musicDataLoaded) {
                            startFolderRefresh();
                            showLoadingDialog(getResources().getString(R.string.folder_info_updating));
                        } else {
                            btService.requestMusicInfo();
                        }
                    }
                    break;
                case UI_STATE_MAIN:
                    switch (lastUiState) {
                        case UI_STATE_GENERAL:
                            ft.show(mainFragment).hide(generalFragment).commit();
                            break;
                        case UI_STATE_EQUALIZER:
                            ft.show(mainFragment).hide(eqFragment).commit();
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;
                        case UI_STATE_SETTING:
                            ft.show(mainFragment).hide(settingFragment).commit();
                            break;
                        case UI_STATE_MIXER:
                            ft.show(mainFragment).hide(mixerFragment).commit();
                            break;
                        case UI_STATE_MUSIC:
                            ft.show(mainFragment).hide(musicPlayerFragment).commit();
                            break;
                    }
                    mainFragment.refresh();
                    titleFragment.setRootVisible(true);
                    break;
            }
            // Main is the title bar's home mode; every other page switches it out.
            titleFragment.setHomeMode(uiState == UI_STATE_MAIN);
            lastUiState = uiState;
        } else {
            // With no change, only the main page can be forced back into view, hiding every
            // sub-page, as on the first service connection.
            if (uiState == UI_STATE_MAIN) {
                ft.show(mainFragment).hide(generalFragment).hide(eqFragment)
                        .hide(settingFragment).hide(mixerFragment)
                        .hide(musicPlayerFragment).commit();
            }
        }
    }

    private void logStart() {
        AppLog.debug("MainActivity", "onStart");
    }

    /**
     * Back on the EQ page after resume, the EQ controls are refreshed after a 100 ms delay.
     */
    private void refreshAfterResume() {
        AppLog.debug("MainActivity", "onResume");
        if (uiState == UI_STATE_EQUALIZER) {
            handler.postDelayed(new Runnable() { //EQ控件初始化

                @Override
                public void run() {
                    eqFragment.refreshAll();
                }
            }, 100);
        }
    }

    private void logPause() {
        AppLog.debug("MainActivity", "onPause");
    }

    private void logStop() {
        AppLog.debug("MainActivity", "onStop");
    }

    private void releaseResources() {
        AppLog.debug("MainActivity", "onDestroy");
        // The poll stops posting ticks, and pending delayed runnables are dropped here so none run
        // after the activity is destroyed.
        stopTimerThread();
        handler.removeCallbacksAndMessages(null);
        // PhoneReceiver's listener is static, so it is cleared here and no longer references this
        // activity after it is destroyed.
        btController.unbindBtService();
        audioServiceController.unbindAudioService();
        PhoneReceiver.setCallListener(null);
    }

    /**
     * Does nothing while a thread is running. Starting also sets inputReadReady, ending any 4 s
     * hold from onInputSelected.
     */
    private void startTimerThread() {
        if (!timerRunning) {
            AppLog.debug("MainActivity", "timerReadThreadStart");
            timerRunning = true;
            inputReadReady = true;
            timerThread = new DspTimerThread();
            timerThread.start();
        }
    }

    /**
     * Returns at once. The thread only notices at its next loop check, up to 500 ms later, and
     * inputReadReady stays false until the next start.
     */
    private void stopTimerThread() {
        AppLog.debug("MainActivity", "timerReadThreadStop");
        timerRunning = false;
        inputReadReady = false;
    }

    /**
     * Runs every 500 ms on the main thread: poll the input, check the idle folder view, then run
     * any pending music sync. All three are skipped while disconnected.
     */
    private void onTimerTick() {
        if (btService.isConnected()) {
            readDspInput();
            checkIdleFolder();
            handlePendingSync();
        }
    }

    private void readDspInput() {
        // Only the low four bits are the input, for example 0x27 gives 7. A new value is requested
        // only at the end, so each tick uses what readValue returns at the start of the tick.
        int inputValue = btService.readValue(3099) & 0x0F;
        AppLog.debug("MainActivity", "timerGetDSPData input: " + inputValue);
        if (inputReadReady && inputValue > 0) {
            inputSource = inputValue;
            titleFragment.setInputText(inputSource);
            mainFragment.selectInput(inputSource);
            // Leaving input 2 stops the phone player. Leaving 7 ends USB mode and closes the
            // loading dialog. Entering 2 starts the player or first connects A2DP, and
            // onA2dpConnected then starts it. Entering 7 with USB present switches USB mode on and
            // marks a sync for the next tick.
            if (inputSource != lastInputSource) {
                if (lastInputSource == 2) {
                    musicPlayerFragment.stopBluetoothPlayer();
                } else if (lastInputSource == 7) {
                    btService.setUsbMode(false);
                    dismissLoadingDialog();
                }
                musicPlayerFragment.setInput(inputSource);
                mixerFragment.setMixerType(inputSource);

                if (inputSource == 2) {
                    if (a2dpController.isConnected()) {
                        musicPlayerFragment.startBluetoothPlayer();
                    } else {
                        a2dpController.connect();
                    }
                } else if (inputSource == 7 && usbConnected) {
                    dspSyncPending = true;
                    btService.setUsbMode(true);
                    usbJustConnected = false;
                    usbPollCount = 0;
                }
                lastInputSource = inputSource;
            }
        }
        btService.requestValue(3099);
    }

    /**
     * Only with USB input active. After 11 ticks on the folder list the folder holding the playing
     * track is opened, and the track list keeps the count at zero.
     */
    private void checkIdleFolder() {
        if (inputSource == 7 && usbConnected) {
            if (musicPlayerFragment.getListMode() == 0) {
                idleTicks++;
                if (idleTicks > 10) {
                    idleTicks = 0;
                    int targetFolder = btService.findFolderOfTrack(currentTrackId);
                    if (targetFolder >= 0) {
                        selectFolder(targetFolder);
                    }
                }
            } else if (musicPlayerFragment.getListMode() == 1) {
                resetIdleCounter();
            }
        }
    }

    private void resetIdleCounter() {
        idleTicks = 0;
    }

    /**
     * The flag is cleared even when the conditions fail, so one request runs at most once. A sync
     * while the music page is not open is dropped.
     */
    private void handlePendingSync() {
        if (dspSyncPending) {
            dspSyncPending = false;
            if (uiState == UI_STATE_MUSIC && inputSource == 7 && usbConnected) {
                if (!musicDataLoaded) {
                    startFolderRefresh();
                    showLoadingDialog(getResources().getString(R.string.folder_info_updating));
                } else {
                    btService.requestMusicInfo();
                }
            }
        }
    }

    /**
     * Visits indices 0 through the max folder index inclusive, skipping entries that report
     * invalid. Folder indices in the list therefore keep their numbering even when some entries
     * are invalid.
     */
    private void fillFolderList() {
        int folderLimit = btService.getMaxFolderIndex() + 1;
        for (int folderIdx = 0; folderIdx < folderLimit; folderIdx++) {
            FolderInfo folderInfo = btService.getFolder(folderIdx);
            if (folderInfo.isValid()) {
                musicPlayerFragment.addFolderItem(folderIdx, folderInfo.getName());//在Music主页依次添加文件夹
            }
        }
    }

    /**
     * Picks a uniform flat index in [0, count), taken from the full count once loaded and from the
     * tracks loaded so far before that. For example, 120 tracks and a random 0.5 give track 60. An
     * empty count plays nothing.
     */
    private void playRandomTrack() {
        if (musicDataLoaded) {
            if (btService.getTrackCount() > 0) {
                int randomTrack = (int) (Math.random() * btService.getTrackCount());
                AppLog.debug("MainActivity", "****** setRandomPlay available: " + btService.getTrackCount());
                AppLog.debug("MainActivity", "****** setRandomPlay track: " + randomTrack);
                btService.playTrack(randomTrack);
            }
        } else {
            if (btService.getLoadedTrackCount() > 0) {
                int randomTrack = (int) (Math.random() * btService.getLoadedTrackCount());
                AppLog.debug("MainActivity", "****** setRandomPlay available: " + btService.getLoadedTrackCount());
                AppLog.debug("MainActivity", "****** setRandomPlay track: " + randomTrack);
                btService.playTrack(randomTrack);
            }
        }
    }

    /**
     * USB appearing starts the debounce, and USB disappearing clears the library state and stops
     * the transfer. Play state and USB presence are passed to the player on every update.
     */
    private void updateUsbState() {
        if (btService.isUsbConnected()) {
            AppLog.debug("MainActivity", "=== USB-ON ===");
            if (!usbConnected) {
                usbConnected = true;
                usbJustConnected = true;
                usbPollCount = 0;
            }
            if (usbJustConnected) {
                usbPollCount++;
                if (usbPollCount > 2) {
                    usbPollCount = 0;
                    usbJustConnected = false;
                    if (inputSource == 7) {
                        dspSyncPending = true;
                    }
                }
            }
        } else {
            AppLog.debug("MainActivity", "=== USB-OFF ===");
            if (usbConnected) {
                usbConnected = false;
                musicDataLoaded = false;
                usbJustConnected = false;
                usbPollCount = 0;
                btService.stopMusicInfo();
            }
        }
        musicPlayerFragment.setPlayState(btService.getPlayState());
        musicPlayerFragment.setUsbConnected(btService.isUsbConnected());
    }

    /**
     * Runs after a download or reload succeeds. It reads repeat mode, input and preset back from
     * the device and refreshes every page. On a first connection it requests the eight channels
     * and starts polling. When the timer is already running, it only marks a sync and closes the
     * loading dialog.
     */
    private void onDeviceConnected() {
        musicPlayerFragment.setRepeatMode(DspValueCodec.decodeRepeatMode(btService.readValue(3098)));

        int inputValue = btService.readValue(3099) & 0x0F;
        if (inputValue > 0) {
            inputSource = inputValue;
            titleFragment.setInputText(inputSource);
            mainFragment.selectInput(inputSource);
            musicPlayerFragment.setInput(inputSource);
            mixerFragment.setMixerType(inputSource);

            if (inputSource != lastInputSource) {
                if (lastInputSource == 2) {
                    musicPlayerFragment.stopBluetoothPlayer();
                }
                lastInputSource = inputSource;
            }
        }

        callingMode = btService.readValue(3093);
        // The preset must be 1 to 8, so a read of 0 or 9 becomes 1.
        if (callingMode == 0x00 || callingMode > 0x08) {
            callingMode = 0x01;
        }
        mainFragment.setSelectedDspMode(callingMode);
        settingFragment.setCurrentMode(callingMode);

        for (int i = 0; i < EqConstants.CHANNEL_COUNT; i++) {
            btService.setChannelFlag(i, false);
        }
        mainFragment.refresh();
        generalFragment.refreshAll();
        eqFragment.refreshAll();
        settingFragment.refresh();
        mixerFragment.setMixerType(inputSource);

        musicPlayerFragment.resetPlayer();
        currentTrackId = 0;

        usbConnected = btService.isUsbConnected();
        musicPlayerFragment.setUsbConnected(usbConnected);

        if (timerRunning) {
            dspSyncPending = true;
            dismissLoadingDialog();
        } else {
            for (int i = 0; i < 8; i++) {
                btService.requestChannel(i);
            }
        }
        startTimerThread();
        titleFragment.setConnected(true);
        musicPlayerFragment.setConnected(true);
    }

    /**
     * The counts written here are the ones tryRestoreMusicCache later compares with the device
     * before it reuses the saved folder and track caches.
     */
    private void saveMusicInfo() {
        PreferenceStore.put(this, "app_data", "folder_max", btService.getFolderCount());
        PreferenceStore.put(this, "app_data", "track_max", btService.getTrackCount());
        btService.saveFolderCache();
        btService.saveTrackCache();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        btController.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only landscape on the EQ page does work. It stops the chart and redraws it 100 ms later.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppLog.debug("MainActivity", "APP横屏处理");
            if (uiState == UI_STATE_EQUALIZER) {
                handler.postDelayed(new Runnable() { //EQ控件初始化

                    @Override
                    public void run() {
                        eqFragment.stopChart();
                        eqFragment.refreshAll();
                    }
                }, 100);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppLog.debug("MainActivity", "APP竖屏处理");
        }

        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

        }
    }

    /**
     * Fragments and their listeners are created and added to their containers in one transaction
     * before the services are bound, because the binding callbacks call into the fragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppLog.debug("MainActivity", "onCreate");

        // A start in landscape is switched to portrait. Only the EQ page asks for landscape,
        // through switchUiMode.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            AppLog.debug("MainActivity", "APP横屏!");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        titleFragment = new TitleBarFragment();
        titleFragment.setListener(titleBarListener);

        mainFragment = new MainFragment();
        mainFragment.setMainListener(mainControlListener);

        generalFragment = new GeneralFragment();
        generalFragment.setAudioController(generalControlListener);

        eqFragment = new EqualizerFragment();
        eqFragment.setParamWriter(eqControlListener);

        settingFragment = new SettingsFragment();
        settingFragment.setController(settingControlListener);

        mixerFragment = new MixerFragment();
        mixerFragment.setMixerListener(mixerControlListener);

        musicPlayerFragment = new MusicPlayerFragment();
        musicPlayerFragment.setListener(musicPlayerListener);

        getFragmentManager().beginTransaction()
                .add(R.id.layout_titlebar, titleFragment)
                .add(R.id.layout_main, mainFragment)
                .add(R.id.layout_general, generalFragment)
                .add(R.id.layout_eq, eqFragment)
                .add(R.id.layout_setting, settingFragment)
                .add(R.id.layout_mixer, mixerFragment)
                .add(R.id.layout_musicplayer, musicPlayerFragment)
                .commit();

        statusToaster = new StatusToaster(this);
        btController = new BluetoothController(this);
        btController.bindBtService();
        audioServiceController = new AudioServiceController(this);
        audioServiceController.bindAudioService();
        a2dpController = new A2dpController(this);
        a2dpController.setListener(a2dpListener);
        phoneReceiver = new PhoneReceiver();
        PhoneReceiver.setCallListener(phoneCallListener);

        AppSetup.init(this);
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    /**
     * Returning true stops the system's default back handling, so leaving the activity goes
     * through handleBackPressed and its exit confirmation.
     */
    @Override
    //重写返回键事件
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        logPause();
        super.onPause();
    }

    /**
     * Only request code 2560 is handled. Each granted READ_EXTERNAL_STORAGE or READ_MEDIA_AUDIO
     * entry calls loadLocalMusic, so when both are granted it runs twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2560 && grantResults != null && permissions != null) {
            for (int i = 0; i < grantResults.length; i++) {
                AppLog.debug("MainActivity", String.format("permissions[%d]: ", i) + permissions[i] + String.format(" grantResults: %d", grantResults[i]));
                if ((permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                        || permissions[i].equals(Manifest.permission.READ_MEDIA_AUDIO))
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    musicPlayerFragment.loadLocalMusic();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshAfterResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        logStart();
    }

    @Override
    protected void onStop() {
        logStop();
        super.onStop();
    }

}
