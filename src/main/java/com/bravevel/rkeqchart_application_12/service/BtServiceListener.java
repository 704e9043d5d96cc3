package com.bravevel.rkeqchart_application_12.service;

/**
 * Callbacks of {@link BTService}. Every call arrives on the main thread.
 */
public interface BtServiceListener {

    void onConnecting();

    /** A device was found by the scan; address is its MAC address. */
    void onScanUpdate(String address);

    void onConnected();

    void onConnectFailed();

    void onDisconnected();

    /** End of a full read started with readAll(true), or of any read that failed. */
    void onDownloadResult(boolean isOK);

    /**
     * A channel report or a change made on the unit arrived; data is the frame payload.
     * {@link BTService#isDataUpdated()} tells whether it was taken into the register cache.
     */
    void onDataReceived(byte[] data);

    /** A read started with readAll(false) began. */
    void onReloading();

    /** A read started with readAll(false) ended. */
    void onReloadSuccess();

    /** Progress of readAll, 0..100. */
    void onProgressUpdate(int progress);

    /** Mode (0-based) was saved by the device. */
    void onModeSaved(int mode);

    void onSaveSuccess();

    void onCallingMode();

    void onCallModeSuccess();

    /** A read started with readAll(true) began. */
    void onDownloading();

    /** The scan ended without being stopped. */
    void onScanOver();

    /** trackCurrent is 1-based. */
    void onTrackNumberUpdate(int trackCurrent, int trackTotal);

    /** Elapsed and total time of the current track, in seconds. */
    void onPlayStatusUpdate(int trackTime, int timeTotal);

    void onRepeatModeUpdate(int mode);

    /** usbState is 1 while a USB drive is present, playState the play state (see getPlayState). */
    void onUsbStateUpdate(int usbState, int playState);

    /** Play position and track length, in seconds. */
    void onPlayTimeUpdate(int position, int length);

    /** Folder index of the current track and its index inside that folder. */
    void onFolderNumberUpdate(int folderIndex, int trackIndex);

    void onMusicReloadOver();

    /** Device id of the current track (> 0). */
    void onTrackIdUpdate(int trackId);

    void onFolderInfoUpdate(int folderIndex);

    /** The current folder's name arrived (getCurrentFolder). */
    void onFolderId3Update();

    /** The current track's name arrived (getCurrentTrack). */
    void onTrackId3Update();

    /** Track info arrived for this flat track index. */
    void onTrackInfoUpdate(int flatIndex);
}
