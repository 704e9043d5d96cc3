/*
 * Drives an equalizer chart. Axis labels are set when the view is bound, but ChartMath sizing, the
 * band curves and the two filter tracers wait for the first layout pass to measure the chart.
 * Refresh methods read band Q, gain, frequency and type, and the tracers' frequency and type, from
 * BTService at addresses picked by eqMode and band index. They decode those values into the curve
 * objects, then ask ChartView to refresh. Drags reported by ChartView go the other way, encoded
 * into codes for the ChartChangeListener. Refresh and selection calls need initChart to have run
 * and btService to be set.
 */
package com.bravevel.rkeqchart_application_12.equalizer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.chart.AxisLabel;
import com.bravevel.rkeqchart_application_12.chart.ChannelCurve;
import com.bravevel.rkeqchart_application_12.chart.ChartMath;
import com.bravevel.rkeqchart_application_12.chart.ChartView;
import com.bravevel.rkeqchart_application_12.chart.ChartViewListener;
import com.bravevel.rkeqchart_application_12.chart.FilterTracer;
import com.bravevel.rkeqchart_application_12.dsp.DspAddresses;
import com.bravevel.rkeqchart_application_12.dsp.EqConstants;
import com.bravevel.rkeqchart_application_12.util.AppLog;
import com.bravevel.rkeqchart_application_12.util.DspValueCodec;
import com.bravevel.rkeqchart_application_12.service.BTService;

public class ChartFragment extends android.app.Fragment {
    private ChartView chartView;
    /**
     * Parallel to FREQ_LABELS, index for index, 28 entries each. An empty label gives a tick
     * without text, e.g. index 17 is 1000 with "1KHz" and index 18 is 2000 with "2KHz".
     */
    public static final float[] FREQUENCIES = new float[]{
            20.0f, 30.0f, 40.0f, 50.0f, 60.0f, 70.0f, 80.0f, 90.0f, 100.0f,
            200.0f, 300.0f, 400.0f, 500.0f, 600.0f, 700.0f, 800.0f, 900.0f,
            1000.0f, 2000.0f, 3000.0f, 4000.0f, 5000.0f, 6000.0f, 7000.0f,
            8000.0f, 9000.0f, 10000.0f, 20000.0f};
    public static final String[] FREQ_LABELS = new String[]{"20Hz", "", "", "50Hz", "", "", "", "", "100Hz",
            "200Hz", "", "", "500Hz", "", "", "", "", "1KHz",
            "2KHz", "", "", "5KHz", "", "", "", "", "10KHz", "20KHz"};
    /**
     * Parallel to GAIN_LABELS, 9 entries each, with text only every 10 dB.
     */
    public static final float[] GAIN_VALUES = new float[]{-20.0f, -15.0f, -10.0f, -5.0f, 0.0f, 5.0f, 10.0f, 15.0f, 20.0f};
    public static final String[] GAIN_LABELS = new String[]{"-20", "", "-10", "", "0", "", "10", "", "20"};
    private AxisLabel[] xAxisLabels ;
    private AxisLabel[] yAxisLabels ;
    private ChannelCurve[] channelCurves;
    private FilterTracer[] filterTracers;
    private int chartWidth ;
    private int chartHeight ;

    /**
     * Drawable chart size, chart size minus the paddings. Filled by initChart and used to size
     * every curve's and tracer's values array.
     */
    private int xTotalLength ;
    private int yTotalLength ;
    private ChartChangeListener eqListener;
    /**
     * Selects the entry in every DspAddresses table, so changing it redirects all later reads.
     */
    private int eqMode = 0;
    private int selectedChannel;
    private int selectedFilter;
    private BTService btService;
    /**
     * These paddings are both pushed to ChartView in bindViews and subtracted in initChart, so the
     * two must stay equal.
     */
    private int leftPadding = 50;
    private int rightPadding = 50;
    private int topPadding = 25;
    private int bottomPadding = 25;

    /**
     * Needs chartView already bound. setScaleFactor is called through the class, so it is a static
     * setting shared by every AxisLabel.
     */
    private void initXAxisLabels() {
        xAxisLabels = new AxisLabel[FREQUENCIES.length];

        for (int i = 0; i < xAxisLabels.length; i++) {
            xAxisLabels[i] = new AxisLabel();
            xAxisLabels[i].setValue(FREQUENCIES[i]);
            xAxisLabels[i].setText(FREQ_LABELS[i]);
        }
        AxisLabel.setScaleFactor(20000);
        chartView.setXAxisLabel(xAxisLabels);
    }

    private void initYAxisLabels() {
        yAxisLabels = new AxisLabel[GAIN_VALUES.length];
        for (int i = 0; i < yAxisLabels.length; i++) {
            yAxisLabels[i] = new AxisLabel();
            yAxisLabels[i].setValue(GAIN_VALUES[i]);
            yAxisLabels[i].setText(GAIN_LABELS[i]);
        }
        AxisLabel.setAxisOffset(40.0f);
        chartView.setYAxisLabel(yAxisLabels);
    }

    /**
     * One curve per band, each sized to xTotalLength, so this must follow the size computation in
     * initChart. Type 7 is only a starting value until updateChannelType reads the real one.
     */
    private void initChannelCurves() {
        channelCurves = new ChannelCurve[EqConstants.BAND_COUNT];
        for (int i = 0; i < channelCurves.length; i++) {
            channelCurves[i] = new ChannelCurve(xTotalLength);
            channelCurves[i].setType(7);
            channelCurves[i].setMinX(20.0f);
            channelCurves[i].setMaxX(20000.0f);
        }
    }

    /**
     * Slot 0 is the low filter and slot 1 the high filter. The update and refreshSelectedFilter
     * methods rely on that order.
     */
    private void initFilterTracers() {
        filterTracers = new FilterTracer[2];

        filterTracers[0] = new FilterTracer(0, xTotalLength);
        filterTracers[0].setMinX(20.0f);
        filterTracers[0].setMaxX(20000.0f);
        filterTracers[0].setType(DspValueCodec.LOW_FILTER_CODES[0]);

        filterTracers[1] = new FilterTracer(1, xTotalLength);
        filterTracers[1].setMinX(20.0f);
        filterTracers[1].setMaxX(20000.0f);
        filterTracers[1].setType(DspValueCodec.HIGH_FILTER_CODES[0]);
    }


     /**
      * Turns ChartView callbacks in Hz and dB into codes. eqListener is cleared in onDestroy and
      * must be set beforehand, because each callback dereferences it.
      */
     ChartViewListener chartViewListener = new ChartViewListener() {
        @Override
        public void onBandGainChanged(float gain) {
            eqListener.onGainChanged(DspValueCodec.encodeGain(gain));
        }

        @Override
        public void onBandFrequencyChanged(float frequency) {

            // clamp to the supported frequency range
            if (frequency < DspValueCodec.freqTable[0]) {
                frequency = (float) DspValueCodec.freqTable[0];
            }

            // The upper clamp happens inline, so the code always comes from within freqTable's
            // first-to-last range.
            int index = DspValueCodec.encodeFreq(frequency > DspValueCodec.freqTable[DspValueCodec.freqTable.length - 1]
                    ? (float) DspValueCodec.freqTable[DspValueCodec.freqTable.length - 1] : frequency);
            // The listener gets the encoded frequency code, not Hz.
            eqListener.onFreqChanged(index);
        }

        @Override
        public void onFilterFreqChanged(float hz) {
            // The filter path passes hz to encodeFreq as is, without the range clamp used for band
            // frequencies.
            eqListener.onFilterFreqChanged(DspValueCodec.encodeFreq(hz));
        }
    };


    /**
     * Frequency first, then type, both for tracer 0 at the addresses for the current eqMode.
     */
    private void updateLTracer() {
        updateLTracerFreq();
        updateLTracerType();
    }

    private void updateHTracer() {
        updateHTracerFreq();
        updateHTracerType();
    }

    /**
     * The register holds a frequency code, so it is decoded to Hz before it reaches the tracer.
     */
    private void updateLTracerFreq() {
        int address = DspAddresses.lowFreqAddresses[eqMode];
        int value = btService.readValue(address);
        double freq = DspValueCodec.decodeFreq(value);
        filterTracers[0].setFreq((float) freq);
        AppLog.debug("ChartFragment", "updateEQFilterLTracerFreq: " + freq);
    }

    private void updateHTracerFreq() {
        int address = DspAddresses.highFreqAddresses[eqMode];
        int value = btService.readValue(address);
        double freq = DspValueCodec.decodeFreq(value);
        filterTracers[1].setFreq((float) freq);
        AppLog.debug("ChartFragment", "updateEQFilterLTracerFreq: " + freq);
    }

    /**
     * The raw register value is used as the tracer type, with no mapping.
     */
    private void updateLTracerType() {
        int address = DspAddresses.lowRateAddresses[eqMode];
        int value = btService.readValue(address);
        filterTracers[0].setType(value);
        AppLog.debug("ChartFragment", "updateEQFilterLTracerType: " + value);
    }

    private void updateHTracerType() {
        int address = DspAddresses.highRateAddresses[eqMode];
        int value = btService.readValue(address);
        filterTracers[1].setType(value);
        AppLog.debug("ChartFragment", "updateEQFilterHTracerType: " + value);
    }

    /**
     * Before layout a view measures 0 by 0, so initChart waits for the first global layout. The
     * listener removes itself on that call so initChart runs only once. Axis labels do not depend
     * on size and are set right away.
     */
    private void bindViews(View view) {
        chartView = (ChartView) view.findViewById(R.id.chartview);
        chartView.setChartViewListener(chartViewListener);
        chartView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                chartView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initChart();
            }
        });

        chartView.setLeftPadding(leftPadding);
        chartView.setRightPadding(rightPadding);
        chartView.setTopPadding(topPadding);
        chartView.setBottomPadding(bottomPadding);
        initXAxisLabels();
        initYAxisLabels();
    }

    /**
     * Each step reads one register for this band and updates the curve.
     */
    private void updateChannel(int index) {
        updateChannelQ(index);
        updateChannelY(index);
        updateChannelX(index);
        updateChannelType(index);
    }



    private void updateChannelQ(int index) {
        // Band registers sit 4 apart from the eqMode base, e.g. band 2 reads base + 8.
        int address = DspAddresses.qAddresses[eqMode] + index * 4;
        // The raw value is scaled, then truncated to int before indexToQ turns it into Q.
        double value = btService.readValue(address) * DspValueCodec.scale;
        channelCurves[index].setQ((float) DspValueCodec.indexToQ((int) value));
    }

    private void updateChannelY(int index) {
        int address = DspAddresses.gainAddresses[eqMode] + index * 4;
        double value = DspValueCodec.decodeGain(btService.readValue(address));
        // setYValue also moves the curve's point to match the gain.
        channelCurves[index].setYValue((float) value);
    }

    private void updateChannelX(int index) {
        int address = DspAddresses.freqAddresses[eqMode] + index * 4;
        double value = DspValueCodec.decodeFreq(btService.readValue(address));
        // setXValue clamps the decoded frequency to the curve's 20..20000 range.
        channelCurves[index].setXValue((float) value);
    }

    private void updateChannelType(int index) {
        int address = DspAddresses.bandTypeAddresses[eqMode] + index * 4;
        int value = btService.readValue(address);
        // any type above 6 is drawn as type 7
        value = value > 6 ? 7 : value;
        channelCurves[index].setType(value);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_chart, viewGroup, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setEqListener(ChartChangeListener eqListener) {
        this.eqListener = eqListener;
    }

    public void setBtService(BTService btService) {
        this.btService = btService;
    }

    /**
     * Reads every band, then both tracers, and requests a single tracer refresh at the end.
     */
    public void refreshAllCurves() {
        for (int i = 0; i < channelCurves.length; i++) {
            updateChannel(i);
        }
        updateLTracer();
        updateHTracer();
        chartView.refreshTracers();
    }

    /**
     * selectedChannel starts at 0 until selectChannel changes it.
     */
    public void refreshSelectedChannel() {
        updateChannel(selectedChannel);
        chartView.refreshTracers();
    }

    public void refreshSelectedFilter() {
        // 0 refreshes the low tracer; any other value refreshes the high one.
        if(selectedFilter == 0){
            updateLTracer();
        }else{
            updateHTracer();
        }
        chartView.refreshTracers();
    }

    /**
     * For example, a 1000 by 500 view gives xTotalLength 1000 - 50 - 50 = 900 and yTotalLength 500
     * - 25 - 25 = 450. ChartMath is sized before the curves and tracers are built and handed to
     * the view.
     */
    public void initChart() {
        chartWidth = chartView.getWidth();
        chartHeight = chartView.getHeight();
        xTotalLength = chartWidth - leftPadding - rightPadding;
        yTotalLength = chartHeight - topPadding - bottomPadding;
        AppLog.debug("ChartFragment", "onGlobalLayout width: " + chartWidth + " height: " + chartHeight);
        AppLog.debug("ChartFragment", "xTotalLen: " + xTotalLength + " yTotalLen: " + yTotalLength);
        ChartMath.setWidth(xTotalLength);
        ChartMath.setHeight(yTotalLength);
        initChannelCurves();
        initFilterTracers();
        chartView.setTracers(channelCurves, filterTracers);
    }

    public void deselectAllChannels() {
        for (int i = 0; i < channelCurves.length; i++) {
            channelCurves[i].setSelected(false);
        }
        chartView.requestRedraw();
    }

    /**
     * Clearing every flag first leaves exactly one band selected. An out-of-range index throws
     * after selectedChannel has already been stored.
     */
    public void selectChannel(int index) {
        selectedChannel = index;
        for (int i = 0; i < channelCurves.length; i++) {
            channelCurves[i].setSelected(false);
        }

        channelCurves[selectedChannel].setSelected(true);
        chartView.requestRedraw();
    }

    public void deselectAllFilters() {
        for (int i = 0; i < filterTracers.length; i++) {
            filterTracers[i].setSelected(false);
        }
        chartView.requestRedraw();
    }

    public void selectFilter(int index) {
        selectedFilter = index;
        for (int i = 0; i < filterTracers.length; i++) {
            filterTracers[i].setSelected(false);
        }

        filterTracers[selectedFilter].setSelected(true);
        chartView.requestRedraw();
    }

    /**
     * Only forwards the mode to the view. Register addresses follow eqMode, set separately through
     * setEqMode.
     */
    public void setChartMode(int modeIndex) {
        chartView.setEQMode(modeIndex);
    }

    /**
     * Nothing is re-read here; the new mode takes effect on the next refresh call.
     */
    public void setEqMode(int value) {
        eqMode = value;
    }

    @Override
    public  void onDestroy() {
        eqListener = null;
        super.onDestroy();
    }

}
