/*
 * Callbacks the music page uses to hand USB-player actions and input changes to its host.
 */
package com.bravevel.rkeqchart_application_12.player;

/**
 * What the music page asks of the DSP's USB player. Rows are folder indexes in list mode 0 and
 * track rows of the open folder in list mode 1.
 */
public interface MusicPlayerListener {

    /**
     * Sent when the folder-list button is tapped; the page does not change its list mode itself.
     */
    public void onFolderListRequested();

    /** 0 play, 1 pause, 3 previous, 4 next, 5 stop. */
    public void onPlayerCommand(int command);

    /**
     * Sent when the refresh button is tapped.
     */
    public void onRefreshRequested();

    /**
     * index is the stored id of the tapped row, not its position in the list.
     */
    public void onPlayListItemSelected(int index);

    /** The row under a finger that touched the list, or -1 between rows. */
    public void onPlayListItemTouch(int index);

    /** index is the repeat mode the user stepped to. */
    public void onRepeatModeChanged(int mode);

    /** input is the DSP input number: 2 the phone (Bluetooth audio), 7 the USB drive. */
    public void onInputChanged(int input);
}
