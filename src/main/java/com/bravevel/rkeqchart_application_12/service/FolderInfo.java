package com.bravevel.rkeqchart_application_12.service;

/**
 * A folder of the USB drive: its name and the flat index range of its tracks. A folder without
 * tracks is not valid.
 */
public class FolderInfo {
    private final String name;
    private final int trackStart;
    private final int trackCount;
    private final boolean valid;

    public FolderInfo(String name, int trackStart, int trackCount, boolean valid) {
        this.name = name;
        this.trackStart = trackStart;
        this.trackCount = trackCount;
        this.valid = valid;
    }

    public String getName() {
        return name;
    }

    /** Flat index of the folder's first track. */
    public int getTrackStart() {
        return trackStart;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public boolean isValid() {
        return valid;
    }
}
