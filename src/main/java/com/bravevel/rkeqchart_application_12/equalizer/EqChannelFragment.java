/*
 * Shows one equalizer channel row: its 1-based number, a type letter, and gain, frequency and Q
 * text decoded from DSP codes. Taps on the gain, frequency or Q text are reported to
 * EqChannelListener with this channel's zero-based index. The setters take codes, and the getters
 * return codes. Views are bound in onCreateView, which must come before any setter.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;

public class EqChannelFragment extends android.app.Fragment {
    private TextView qValueText;
    private TextView channelNumText;
    private TextView channelTypeText;
    private TextView gainText;
    private TextView freqText;
    /**
     * Zero-based; bindViews shows it plus one.
     */
    private int channelIndex;
    private int freqIndex = 0;
    private int qIndex = 0;
    private LinearLayout trackLayout;
    private EqChannelListener listener;
    /**
     * setGain truncates to an int and floors at 0. A decoded 2.37 dB gives 223.7, stored as 223
     * and shown as 2.3dB.
     */
    private int gain;
    private ImageView qLine;
    private ImageView gainLine;
    private ImageView freqLine;

    public EqChannelFragment() {
    }

    @SuppressLint("ValidFragment")
    public EqChannelFragment(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    private void bindViews(View view) {
        trackLayout = (LinearLayout) view.findViewById(R.id.layout_track_peq);
        channelNumText = (TextView) view.findViewById(R.id.tv_ch_num);
        channelNumText.setText("" + (channelIndex + 1));
        channelTypeText = (TextView) view.findViewById(R.id.tv_ch_type);
        gainText = (TextView) view.findViewById(R.id.tv_ch_gain);
        gainText.setOnClickListener(clickListener);
        gainText.setSelected(false);
        freqText = (TextView) view.findViewById(R.id.tv_ch_freq);
        freqText.setOnClickListener(clickListener);
        freqText.setSelected(false);
        qValueText = (TextView) view.findViewById(R.id.tv_ch_q);
        qValueText.setOnClickListener(clickListener);
        qValueText.setSelected(false);
        gainLine = (ImageView) view.findViewById(R.id.iv_gain_line);
        freqLine = (ImageView) view.findViewById(R.id.iv_freq_line);
        qLine = (ImageView) view.findViewById(R.id.iv_q_line);
    }

    /**
     * Matches the tapped view by identity against the three bound TextViews. listener must be set
     * and is cleared in onDestroy.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == gainText) {
                listener.onGainClick(channelIndex);
            } else if (v == freqText) {
                listener.onFreqClick(channelIndex);
            } else if (v == qValueText) {
                listener.onQClick(channelIndex);
            }
        }
    };

    // gain is stored in tenths of a dB, offset by 200
    private void updateGainText(int gain) {
        gainText.setText(String.format("%.1fdB", (gain - 200) / 10.0));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_eqsetup_ch, viewGroup, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setListener(EqChannelListener listener) {
        this.listener = listener;
    }

    public void setTrackSelected(boolean isSelect) {
        trackLayout.setSelected(isSelect);
    }

    /**
     * Converts the stored tenths back to dB before encoding, so the truncation done in setGain
     * carries into the result.
     */
    public int getGainIndex() {
        return DspValueCodec.encodeGain((gain - 200) / 10.0);
    }

    /**
     * A selected field hides its underline; deselecting shows it again.
     */
    public void setGainSelected(boolean show) {
        if (show) {
            gainText.setSelected(true);
            gainLine.setVisibility(View.INVISIBLE);
        } else {
            gainText.setSelected(false);
            gainLine.setVisibility(View.VISIBLE);
        }
    }

    public int getFreqIndex() {
        return freqIndex;
    }

    /**
     * Type 5 shows H, 6 shows L, and every other type shows P.
     */
    public void setTypeLabel(int type) {
        if (type == 5) {
            channelTypeText.setText("H");
        } else if (type == 6) {
            channelTypeText.setText("L");
        } else {
            channelTypeText.setText("P");
        }
    }

    public int getQIndex() {
        return qIndex;
    }

    public void setGain(int value) {
        gain = (int) (DspValueCodec.decodeGain(value) * 10 + 200);
        // Decoded gains below -20 dB land under 0 and are raised to it, e.g. -25 dB gives -50 and
        // is shown as -20.0dB.
        if (gain < 0) {
            gain = 0;
        }
        updateGainText(gain);
    }

    /**
     * The unit and precision follow the range: 63.5 shows as 63.5Hz, 250 as 250Hz, 2500 as 2.50kHz
     * and 12000 as 12.0kHz.
     */
    public void setFreq(int cmdIndex) {
        freqIndex = cmdIndex;
        double freq = DspValueCodec.decodeFreq(freqIndex);
        if (freq < 100) {
            freqText.setText(String.format("%.1fHz", freq));
        } else if (freq < 1000) {
            freqText.setText(String.format("%dHz", (int) freq));
        } else if (freq < 10000) {
            freqText.setText(String.format("%.2fkHz", freq / 1000));
        } else {
            freqText.setText(String.format("%.1fkHz", freq / 1000));
        }
    }

    /**
     * The code is turned into Q, and the text then shows the qTable entry that qToIndex picks for
     * that Q. qIndex keeps the code given.
     */
    public void setQ(int cmdIndex) {
        qIndex = cmdIndex;
        double q = DspValueCodec.indexToQ(qIndex);
        double[] qValues = DspValueCodec.qTable;
        qValueText.setText(String.format("%.2f", qValues[DspValueCodec.qToIndex(q)]));
    }

    @Override
    public void onDestroy() {
        listener = null;
        super.onDestroy();
    }

    public void setFreqSelected(boolean show) {
        if (show) {
            freqText.setSelected(true);
            freqLine.setVisibility(View.INVISIBLE);

        } else {
            freqText.setSelected(false);
            freqLine.setVisibility(View.VISIBLE);
        }
    }

    public void setQSelected(boolean show) {
        if (show) {
            qValueText.setSelected(true);
            qLine.setVisibility(View.INVISIBLE);
        } else {
            qValueText.setSelected(false);
            qLine.setVisibility(View.VISIBLE);
        }
    }

}
