/*
 * Immutable value for one track: its device id, its name and its folder index, set once in the
 * constructor and read through the getters.
 */
package com.bravevel.rkeqchart_application_12.service;

/**
 * A track of the USB drive: the device's track id, its name and the index of its folder.
 */
public class TrackEntry {
    private final int id;
    private final String name;
    private final int folderIndex;

    public TrackEntry(int id, String name, int folderIndex) {
        this.id = id;
        this.name = name;
        this.folderIndex = folderIndex;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getFolderIndex() {
        return folderIndex;
    }
}
