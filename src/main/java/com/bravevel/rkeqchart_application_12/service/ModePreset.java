package com.bravevel.rkeqchart_application_12.service;

/**
 * One of the device's 8 modes as the app knows it: its name, GBK-encoded as the device stores it.
 * An empty name means the mode is unnamed.
 */
public class ModePreset {
    private byte[] name = new byte[0];

    public int getNameLength() {
        return name.length;
    }

    public byte[] getNameBytes() {
        return name;
    }

    void setName(byte[] name) {
        this.name = name;
    }
}
