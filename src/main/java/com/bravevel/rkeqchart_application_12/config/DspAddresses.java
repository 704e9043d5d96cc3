/*
 * Builds each register table as a run of consecutive addresses with block, so an entry's address
 * is the table's first address plus the channel or mixer index. The mixer tables sit back to back,
 * each starting where the one before it ends.
 */
package com.bravevel.rkeqchart_application_12.config;

/**
 * Output-channel, volume and mixer registers. They follow the EQ block of dsp.DspAddresses
 * (3643..4042) inside the range BTService.readAll reads (setAddressRange(3643, 3102): 3643..6744).
 * Per-channel tables hold 8 entries (channels 0..7); encodings are in util.DspValueCodec.
 */
public class DspAddresses {

    /**
     * E.g. block(4043, 8) gives 4043..4050.
     */
    private static int[] block(int first, int count) {
        int[] table = new int[count];
        for (int i = 0; i < count; i++) table[i] = first + i;
        return table;
    }

    /** Channel level word (level +40 when positive, phase bit): 4043..4050. */
    public static final int[] gainAddresses = block(4043, 8);
    /** Mute word: 4051..4058. */
    public static final int[] muteAddresses = block(4051, 8);
    /** Channel delay in microseconds: 4059..4066. */
    public static final int[] delayAddresses = block(4059, 8);
    /** Router item 0..24 (ch_router_item index; 0 unrouted): 4067..4074. */
    public static final int[] routeAddresses = block(4067, 8);
    /** Delay that goes with the router item (level word): 4075..4082. */
    public static final int[] routeDelayAddresses = block(4075, 8);
    /** Gain that goes with the router item (level word): 4083..4090. */
    public static final int[] routeGainAddresses = block(4083, 8);
    /** Main volume (level word): 4091. */
    public static final int[] VOLUME_ADDRESSES = {4091};
    /** The router item read as the channel's input type (22..24: subwoofer section). */
    public static final int[] INPUT_TYPE_ADDRESSES = routeAddresses;
    /** The channel level word, which the "other volume" knob sets. */
    public static final int[] INPUT_GAIN_ADDRESSES = gainAddresses;

    // Mixer words (level x 256 + on bit), CHANNEL_COUNT x inputs each, output-major:
    // entry = output x inputs + input. 4092..4235.
    public static final int[] MIXER_AUX_ADDRESSES = block(4092, EqConstants.CHANNEL_COUNT * 2);
    /**
     * Each start equals the previous start plus its size at CHANNEL_COUNT 6, e.g. 4092 + 12 =
     * 4104; another CHANNEL_COUNT would make these tables overlap or leave gaps.
     */
    public static final int[] MIXER_BT_ADDRESSES = block(4104, EqConstants.CHANNEL_COUNT * 2);
    /**
     * Ten inputs per output: output 1, input 1 is entry 1 x 10 + 1 = 11, address 4127.
     */
    public static final int[] MIXER_HIGH_ADDRESSES = block(4116, EqConstants.CHANNEL_COUNT * 10);
    /**
     * Four inputs per output, 4176..4199.
     */
    public static final int[] MIXER_LOW_ADDRESSES = block(4176, EqConstants.CHANNEL_COUNT * 4);
    /**
     * Optical, USB and coaxial each take two inputs per output, 12 words apiece.
     */
    public static final int[] MIXER_OPT_ADDRESSES = block(4200, EqConstants.CHANNEL_COUNT * 2);
    public static final int[] MIXER_USB_ADDRESSES = block(4212, EqConstants.CHANNEL_COUNT * 2);
    public static final int[] MIXER_COAX_ADDRESSES = block(4224, EqConstants.CHANNEL_COUNT * 2);
}
