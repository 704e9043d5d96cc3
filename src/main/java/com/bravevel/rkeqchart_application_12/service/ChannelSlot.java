package com.bravevel.rkeqchart_application_12.service;

/**
 * A left/right channel pair (in = left, out = right) that the L/R link copies between. The link
 * mode is one value shared by every slot: 0 off, 1 copies in to out, 2 copies out to in.
 */
public class ChannelSlot {
    private static int linkMode;

    private final int inKey;
    private final int outKey;
    private final boolean bothChannels;

    ChannelSlot(int inKey, int outKey, boolean bothChannels) {
        this.inKey = inKey;
        this.outKey = outKey;
        this.bothChannels = bothChannels;
    }

    public static void setLinkMode(int mode) {
        linkMode = mode;
    }

    public static int getLinkDirection() {
        return linkMode;
    }

    /** True while a link mode (1 or 2) is set. */
    public static boolean isLinkActive() {
        return linkMode == 1 || linkMode == 2;
    }

    /** True when both channels of the pair exist on the device. */
    public boolean hasBothChannels() {
        return bothChannels;
    }

    public int getInKey() {
        return inKey;
    }

    public int getOutKey() {
        return outKey;
    }
}
