/*
 * Draws an interactive chart on a SurfaceView and lets the user drag band tracers and filter
 * tracers over it. Touch events pass through selectTracer on down, moveTracer on move and
 * releaseTracer on up. moveTracer clamps each new position into the plot area, has ChartMath
 * recompute the tracer and reports the new value to the ChartViewListener. Every change only sets
 * the volatile dirty flag. A background RenderThread polls that flag every 10 ms and redraws the
 * axes, the curves and the tracers. setTracers, and setChartViewListener before any drag, must be
 * called before the first touch, since the touch paths read both without null checks.
 */
package com.bravevel.rkeqchart_application_12.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.util.AppLog;

public class ChartView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    /**
     * Loop condition of the render thread, written from the UI thread; volatile so the thread sees
     * the change when stopRenderThread clears it.
     */
    private volatile boolean running = false;
    /**
     * Set by requestRedraw and cleared by renderFrame before it draws, so a request made during a
     * draw is kept for the next frame.
     */
    private volatile boolean dirty = false;
    private RenderThread renderThread;

    private Paint curvePaint;
    private Paint pointPaint;
    private Paint axisPaint;
    private Paint axisTextPaint;
    private Paint gridPaint;
    private Paint tracerPaint;
    private Paint textPaint;

    /**
     * View and plot geometry in screen pixels, recomputed at each drawChart; touch handling uses
     * the values from the last drawn frame.
     */
    private int viewWidth;
    private int viewHeight;
    private float plotLeft;
    private float plotRight;
    private float plotWidth;
    private float plotBottom;
    private float plotTop;
    private float plotHeight;

    // in mode 1 the band tracers may also be moved horizontally
    private int eqMode = 1;
    // plot padding
    private int leftPadding = 0;
    private int rightPadding = 0;
    private int topPadding = 0;
    private int bottomPadding = 0;

	/**
	 * Interleaved x,y screen pairs of the total curve, twice as long as curveValues.
	 */
	private float[] curvePoints;

    /**
     * Label positions are turned into pixels by ChartMath; entries whose text is null are skipped
     * when drawing.
     */
    private AxisLabel[] xLabels;
    private AxisLabel[] yLabels;

    private PathEffect gridEffect;
    /**
     * Band tracers; their x and y are plot-local pixels, with x from plotLeft and y measured
     * upward from plotBottom.
     */
    private ChannelCurve[] tracers;
    /**
     * Filter tracers: index 0 is drawn as "L" and index 1 as "H", and only their x can be dragged.
     */
    private FilterTracer[] filterTracers;
    
    /**
     * Height of the total curve for each pixel column of the plot, measured upward from
     * plotBottom.
     */
    private float[] curveValues;
    private float[] curveBuffer;
    /**
     * Index of the first selected band tracer, or -1; it is fixed at ACTION_DOWN and reused by the
     * move and up handlers.
     */
    private int selectedTracer;

	private int selectedFilter;
    private ChartViewListener listener;
	/**
	 * Last finger position, used only for the tenth-speed fine adjustment when the touch did not
	 * start on the tracer.
	 */
	private PointF lastTouch;

    public ChartView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Registers this view for the surface callbacks, so the render thread starts and stops with
     * the surface, and builds the paints reused for every frame.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        AppLog.debug("ChartView","ChartView init");
        lastTouch = new PointF(0,0);

        holder = getHolder();
        holder.addCallback(this);

        pointPaint = new Paint();
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setStrokeWidth(3);
        pointPaint.setColor(getResources().getColor(R.color.color_chart_line));
        pointPaint.setAntiAlias(true);
		
        curvePaint = new Paint();
        curvePaint.setStyle(Paint.Style.FILL);
        curvePaint.setStrokeWidth(3);
        curvePaint.setColor(getResources().getColor(R.color.color_chart_line_1));
        curvePaint.setAntiAlias(true);
		
        tracerPaint = new Paint();
        tracerPaint.setAntiAlias(true);
		
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2);
        textPaint.setColor(getResources().getColor(R.color.color_text));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(24);
        textPaint.setAntiAlias(true);
		
        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(2);
        axisPaint.setColor(getResources().getColor(R.color.color_axis_line));
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
        gridPaint.setColor(getResources().getColor(R.color.color_axis_line));
        // Dashes of 4 px drawn and 4 px gap for the grid lines.
        gridEffect = new DashPathEffect(new float[] {4, 4, 4, 4}, 0);
        gridPaint.setPathEffect(gridEffect);
        axisTextPaint = new Paint();
        axisTextPaint.setStyle(Paint.Style.FILL);
        axisTextPaint.setStrokeWidth(2);
        axisTextPaint.setColor(getResources().getColor(R.color.color_axis_line));
        axisTextPaint.setTextAlign(Paint.Align.CENTER);
        axisTextPaint.setTextSize(24);
        axisTextPaint.setAntiAlias(true);
    }

    /**
     * Derives the plot rectangle from the view size and paddings: a 1000 px wide view with
     * leftPadding 80 and rightPadding 20 gives plotLeft 80, plotRight 980 and plotWidth 900. Axes
     * are drawn first so the curves and tracers paint over the grid.
     */
    private void drawChart(Canvas canvas) {

        viewWidth = getWidth();
        viewHeight = getHeight();

	    plotLeft = leftPadding;
        plotRight = viewWidth - rightPadding;
        plotWidth = plotRight - plotLeft;

	    plotBottom = viewHeight - bottomPadding;
	    plotTop = topPadding;
        plotHeight = plotBottom - plotTop;
	    
	    drawAxes(canvas);
	    drawCurve(canvas);
	    drawTracers(canvas);
        drawFilterTracers(canvas);
    }

	/**
	 * Only band tracers are checked when one is selected; filter tracers are tried only if none
	 * is. The hit box is a square of half-width strokeWidth + margin around the tracer's screen
	 * position. A tracer at x 100 with strokeWidth 20, margin 10 and plotLeft 80 gives XL 150 and
	 * XR 210. A hit makes the tracer follow the finger; a miss stores the touch point for fine
	 * adjustment.
	 */
	private void selectTracer(MotionEvent event) {
		selectedTracer = getTracerSelected();
        selectedFilter = getFilterTracerSelected();
        
		if(selectedTracer >= 0) {
			AppLog.debug("ChartView", "tracer XAxis: " + (plotLeft + tracers[selectedTracer].getX()) + " YAxis: " + (plotBottom - tracers[selectedTracer].getY()));
			float XL = plotLeft + (tracers[selectedTracer].getX() - tracers[selectedTracer].getStrokeWidth() - tracers[selectedTracer].getMargin());
			float XR = plotLeft + (tracers[selectedTracer].getX() + tracers[selectedTracer].getStrokeWidth() + tracers[selectedTracer].getMargin());
			// The signs swap for y because tracer y grows upward while screen y grows downward, so
			// the top edge takes the plus.
			float YT = plotBottom - (tracers[selectedTracer].getY() + tracers[selectedTracer].getStrokeWidth() + tracers[selectedTracer].getMargin());
			float YB = plotBottom - (tracers[selectedTracer].getY() - tracers[selectedTracer].getStrokeWidth() - tracers[selectedTracer].getMargin());
			if( (event.getX() >= XL) && (event.getX() <= XR) && (event.getY() >= YT) && (event.getY() <= YB) ) {
				AppLog.debug("ChartView", "tracerIndex: " + selectedTracer + " is On");
				tracers[selectedTracer].setActive(true);
			}
			else {
				AppLog.debug("ChartView", "tracerIndex: " + selectedTracer + " is Off");
				lastTouch.set(event.getX(), event.getY());
			}
		}
        else if(selectedFilter >= 0) {
            AppLog.debug("ChartView", "tracerFilter XAxis: " + (plotLeft + filterTracers[selectedFilter].getX()) + " YAxis: " + (plotBottom - filterTracers[selectedFilter].getY()));
            float XL = plotLeft + (filterTracers[selectedFilter].getX() - filterTracers[selectedFilter].getStrokeWidth() - filterTracers[selectedFilter].getMargin());
            float XR = plotLeft + (filterTracers[selectedFilter].getX() + filterTracers[selectedFilter].getStrokeWidth() + filterTracers[selectedFilter].getMargin());
            float YT = plotBottom - (filterTracers[selectedFilter].getY() + filterTracers[selectedFilter].getStrokeWidth() + filterTracers[selectedFilter].getMargin());
            float YB = plotBottom - (filterTracers[selectedFilter].getY() - filterTracers[selectedFilter].getStrokeWidth() - filterTracers[selectedFilter].getMargin());
            if( (event.getX() >= XL) && (event.getX() <= XR) && (event.getY() >= YT) && (event.getY() <= YB) ) {
                AppLog.debug("ChartView", "tracerFilterIndex: " + selectedFilter + " is On");
                filterTracers[selectedFilter].setActive(true);
            }
            else {
                AppLog.debug("ChartView", "tracerFilterIndex: " + selectedFilter + " is Off");
                lastTouch.set(event.getX(), event.getY());
            }
        }
	}
	
    private void drawAxes(Canvas canvas) {
        drawXAxis(canvas);
        drawYAxis(canvas);
    }

	/**
	 * A band tracer drops only its active flag and stays selected; a filter tracer drops it and is
	 * deselected.
	 */
	private void releaseTracer(MotionEvent event) {
		// Uses the indices stored at ACTION_DOWN, not a fresh lookup of the selection.
		if(selectedTracer >= 0) {
			tracers[selectedTracer].setActive(false);
		}
        else if(selectedFilter >= 0) {
            filterTracers[selectedFilter].setActive(false);
            filterTracers[selectedFilter].setSelected(false);
        }
	}
	
    /**
     * The null check stops a second thread from starting; running is set before start so the loop
     * does not exit at once.
     */
    private void startRenderThread() {
        if (renderThread == null) {
            running = true;
            renderThread = new RenderThread();
            renderThread.start();
        }
    }

    /**
     * Draws the bottom and top plot borders. Each label's text has its baseline at plotBottom +
     * bottomPadding, which is the view's bottom edge. Every label but the first also gets a dashed
     * vertical grid line.
     */
    private void drawXAxis(Canvas canvas) {
        Path line;
        canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, axisPaint);
        canvas.drawLine(plotLeft, plotTop, plotRight, plotTop, axisPaint);
        if (xLabels == null) {
            return;
        }
        for (int i = 0; i < xLabels.length; i++) {
            if (xLabels[i].getText() == null) {
                continue;
            }
            float offset = ChartMath.valueToX(xLabels[i].getValue());
            canvas.drawText(xLabels[i].getText(), (plotLeft + offset), (plotBottom + bottomPadding), axisTextPaint);
            if (i > 0) {
                line = new Path();

                line.moveTo(plotLeft + offset, plotBottom);
                line.lineTo(plotLeft + offset, plotTop);
                canvas.drawPath(line, gridPaint);
            }
        }
    }

	/**
	 * An active tracer jumps to the finger. Otherwise only the dominant direction of the finger's
	 * step is applied, at a tenth of its size. A step of 50 px right and 10 px down on a tracer at
	 * x 200 moves it to x 205 and leaves y alone. Results are clamped to the plot, ChartMath
	 * recomputes the tracer and the listener is told.
	 */
	private void moveTracer(MotionEvent event) {
		float trackerX; 
		float trackerY;

        if(selectedTracer >= 0) {
            if (tracers[selectedTracer].isActive()) {
                trackerX = event.getX();
                trackerY = event.getY();
            } else {
                // fine adjustment: the tracer moves a tenth of the finger distance
                if (Math.abs(event.getX() - lastTouch.x) >= Math.abs(event.getY() - lastTouch.y)) {
                    trackerX = plotLeft + tracers[selectedTracer].getX() + (event.getX() - lastTouch.x) / 10;
                    trackerY = plotBottom - tracers[selectedTracer].getY();
                } else {
                    trackerX = plotLeft + tracers[selectedTracer].getX();
                    // Moving the finger down adds to screen y, so the tracer is lowered.
                    trackerY = plotBottom - tracers[selectedTracer].getY() + (event.getY() - lastTouch.y) / 10;
                }

                // Updated after each step so the next move applies only the new distance.
                lastTouch.set(event.getX(), event.getY());
            }
            // Band x changes, and the frequency callback fires, only in mode 1; in other modes the
            // band tracer moves only vertically.
            if (eqMode == 1) {
                if (trackerX <= plotLeft) {
                    tracers[selectedTracer].setX(0);
                } else if (trackerX >= plotRight) {
                    tracers[selectedTracer].setX(plotWidth);
                } else {
                    tracers[selectedTracer].setX(trackerX - plotLeft);
                }
            }

            // Clamps y to the range 0 to plotHeight: a point at or above plotTop pins the tracer
            // to the top, and one at or below plotBottom pins it to 0.
            if (trackerY <= plotTop) {
                tracers[selectedTracer].setY(plotHeight);
            } else if (trackerY >= plotBottom) {
                tracers[selectedTracer].setY(0);
            } else {
                tracers[selectedTracer].setY(plotBottom - trackerY);
            }

            ChartMath.updateTracer(tracers[selectedTracer]);
            // getYValue is read after updateTracer, so the listener gets the value of the new
            // position.
            listener.onBandGainChanged(tracers[selectedTracer].getYValue());
            if (eqMode == 1) {
                listener.onBandFrequencyChanged(tracers[selectedTracer].getXValue());
            }
        }
        else if(selectedFilter >= 0) {
            // A filter tracer moves only horizontally, so the y of the touch is never read here.
            if (filterTracers[selectedFilter].isActive()) {
                trackerX = event.getX();
            } else {
                if (Math.abs(event.getX() - lastTouch.x) >= Math.abs(event.getY() - lastTouch.y)) {
                    trackerX = plotLeft + filterTracers[selectedFilter].getX() + (event.getX() - lastTouch.x) / 10;
                } else {
                    trackerX = plotLeft + filterTracers[selectedFilter].getX();
                }
                lastTouch.set(event.getX(), event.getY());
            }

            // At the plot edges x is clamped to 0 or plotWidth. Inside, filter 0 is held at or
            // right of filter 1, and filter 1 at or left of filter 0. Dragging filter 0 to x 300
            // while filter 1 sits at 350 puts it at 350. The filter-0 branch reads
            // filterTracers[1], so at least two filter tracers are needed.
            if (trackerX <= plotLeft) {
                filterTracers[selectedFilter].setX(0);
            } else if (trackerX >= plotRight) {
                filterTracers[selectedFilter].setX(plotWidth);
            } else {
                // the two filter tracers may not pass each other
                if((selectedFilter == 0) && (trackerX - plotLeft < filterTracers[1].getX()))
                    filterTracers[selectedFilter].setX(filterTracers[1].getX());
                else if((selectedFilter == 1) && (trackerX - plotLeft > filterTracers[0].getX()))
                    filterTracers[selectedFilter].setX(filterTracers[0].getX());
                else
                    filterTracers[selectedFilter].setX(trackerX - plotLeft);
            }

            ChartMath.updateFilterTracer(filterTracers[selectedFilter]);
            listener.onFilterFreqChanged(filterTracers[selectedFilter].getYValue());
        }
	}

    /**
     * Clears the flag, then joins, so the thread finishes its current frame and sleep before this
     * returns. The reference is dropped only once the thread has terminated, which lets
     * startRenderThread create a new thread for the next surface.
     */
    private void stopRenderThread() {
        running = false;

		try {
			renderThread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
        if ((renderThread.getState() == Thread.State.TERMINATED)) {
            AppLog.debug("ChartView", "RenderThread Terminated!");
            renderThread = null;
        }
    }

    /**
     * Draws the left and right plot borders. Label text is centred at leftPadding / 2, in integer
     * division, so 81 gives 40. Every label but the first also gets a dashed horizontal grid line
     * at plotBottom minus its ChartMath offset.
     */
    private void drawYAxis(Canvas canvas) {
        Path line;
        canvas.drawLine(plotLeft, plotBottom, plotLeft, plotTop, axisPaint);
        canvas.drawLine(plotRight, plotBottom, plotRight, plotTop, axisPaint);
        if (yLabels == null) {
            return;
        }
        for (int i = 0; i < yLabels.length; i++) {
            if (yLabels[i].getText() == null) {
                continue;
            }
            float offset = ChartMath.valueToY(yLabels[i].getValue());
            canvas.drawText(yLabels[i].getText(), (leftPadding / 2), (plotBottom - offset), axisTextPaint);
            if (i > 0) {
                line = new Path();
                line.moveTo(plotLeft, plotBottom - offset);
                line.lineTo(plotRight, plotBottom - offset);
                canvas.drawPath(line, gridPaint);
            }
        }
    }

    /**
     * Polls about every 10 ms until running is cleared; an interrupt is only printed and the loop
     * goes on.
     */
    private class RenderThread extends Thread {
        @Override
        public void run() {
            super.run();

            while (running) {
                renderFrame();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            AppLog.debug("ChartView", "RenderThread Over!");
        }
    }

    /**
     * The flag is cleared before locking the canvas, so a redraw requested while drawing is not
     * lost. lockCanvas can return null when there is no surface to draw on, and then the frame is
     * skipped. The finally block posts the canvas even if drawing throws.
     */
    private void renderFrame() {
        if (dirty) {
            dirty = false;
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas(null);
                if (canvas != null) {
                    canvas.drawColor(getResources().getColor(R.color.color_all_background));
                    drawChart(canvas);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

    }

    /**
     * Each band tracer is a filled circle whose radius is its strokeWidth. A selected tracer has
     * its 1-based number inside the circle, with the baseline half a radius minus 2 px below the
     * centre. An unselected tracer has its number 15 px above the centre.
     */
    private void drawTracers(Canvas canvas) {
		if (tracers == null) return;
		for (int i = 0; i < tracers.length; i++) {
            if(tracers[i].isSelected() ) {
				tracerPaint.setStyle(Paint.Style.FILL);
				tracerPaint.setStrokeWidth(3);
                tracerPaint.setColor(getResources().getColor(R.color.color_eq_tracer_point_selected));
                canvas.drawCircle(plotLeft + tracers[i].getX(), plotBottom - tracers[i].getY(), tracers[i].getStrokeWidth(), tracerPaint);
                canvas.drawText(String.format("%d", i + 1), plotLeft + tracers[i].getX(), plotBottom - tracers[i].getY() + tracers[i].getStrokeWidth()/2.0f - 2, textPaint);
            }
            else {
                tracerPaint.setStyle(Paint.Style.FILL);
                tracerPaint.setColor(getResources().getColor(R.color.color_eq_tracer_point_unselected));
                canvas.drawCircle(plotLeft + tracers[i].getX(), plotBottom - tracers[i].getY(), tracers[i].getStrokeWidth(), tracerPaint);
                canvas.drawText(String.format("%d", i + 1), plotLeft + tracers[i].getX(), plotBottom - tracers[i].getY() - 15, textPaint);
            }
		}
	}

    /**
     * Same layout as drawTracers, but the label is "L" for index 0 and "H" for any other index.
     */
    private void drawFilterTracers(Canvas canvas) {
        if (filterTracers == null) return;
        for (int i = 0; i < filterTracers.length; i++) {
            if(filterTracers[i].isSelected() ) {
                tracerPaint.setStyle(Paint.Style.FILL);
                tracerPaint.setStrokeWidth(3);
                tracerPaint.setColor(getResources().getColor(R.color.color_eq_tracer_point_selected));
                canvas.drawCircle(plotLeft + filterTracers[i].getX(), plotBottom - filterTracers[i].getY(), filterTracers[i].getStrokeWidth(), tracerPaint);
                if(i == 0)
                    canvas.drawText(String.format("L"), plotLeft + filterTracers[i].getX(), plotBottom - filterTracers[i].getY() + filterTracers[i].getStrokeWidth()/2.0f - 2, textPaint);
                else
                    canvas.drawText(String.format("H"), plotLeft + filterTracers[i].getX(), plotBottom - filterTracers[i].getY() + filterTracers[i].getStrokeWidth()/2.0f - 2, textPaint);
            }
            else {
                tracerPaint.setStyle(Paint.Style.FILL);
                tracerPaint.setColor(getResources().getColor(R.color.color_eq_tracer_point_unselected));
                canvas.drawCircle(plotLeft + filterTracers[i].getX(), plotBottom - filterTracers[i].getY(), filterTracers[i].getStrokeWidth(), tracerPaint);
                if(i == 0)
                    canvas.drawText(String.format("L"), plotLeft + filterTracers[i].getX(), plotBottom - filterTracers[i].getY() - 15, textPaint);
                else
                    canvas.drawText(String.format("H"), plotLeft + filterTracers[i].getX(), plotBottom - filterTracers[i].getY() - 15, textPaint);
            }
        }
    }

    /**
     * If a tracer is selected, its own curve is drawn first in curvePaint, one point per pixel
     * column. Points outside the plot are skipped. A connecting line is added only where
     * neighbours differ by more than plotHeight / 150, 4 px for a 600 px plot, so steep parts show
     * no gaps. Every tracer's values array must be at least as long as curveValues.
     */
    private void drawCurve(Canvas canvas) {
        if (tracers == null || filterTracers == null || curveValues == null) {
            return;
        }

        int tracerIndex = getTracerSelected();
        int tracerFilterIndex = getFilterTracerSelected();
        if(tracerIndex >= 0 || tracerFilterIndex >= 0) {
            if(tracerIndex >= 0)
                curveBuffer = tracers[tracerIndex].getValues();
            else
                curveBuffer = filterTracers[tracerFilterIndex].getValues();
            for (int i = 0; i < curveBuffer.length; i++) {
                if ((plotBottom - curveBuffer[i] >= plotTop) && (plotBottom - curveBuffer[i] <= plotBottom)) {
                    canvas.drawPoint(plotLeft + i, plotBottom - curveBuffer[i], curvePaint);
                    if (i > 0) {
                        if (Math.abs(curveBuffer[i] - curveBuffer[i - 1]) > plotHeight / 150) {
                            canvas.drawLine(plotLeft+i-1, plotBottom - curveBuffer[i-1], i+plotLeft, plotBottom - curveBuffer[i], curvePaint);
                        }
                    }
                }
            }
        }

        // the total curve is the sum of all tracer curves around the middle line
        for (int i = 0; i < curveValues.length; i++) {
                // Each tracer adds its offset from the midline. With plotHeight 600, band values
                // 350 and 280 and filter values 300, the total is 300 + 50 - 20 + 0 = 330, drawn
                // 330 px above plotBottom.
                curveValues[i] = plotHeight / 2;
                for (int yi = 0; yi < tracers.length; yi++) {
                    curveBuffer = tracers[yi].getValues();
                    curveValues[i] += curveBuffer[i] - plotHeight / 2;
                }
                for (int yi = 0; yi < filterTracers.length; yi++) {
                    curveBuffer = filterTracers[yi].getValues();
                    curveValues[i] += curveBuffer[i] - plotHeight / 2;
                }
                curvePoints[i * 2] = plotLeft + i;
                curvePoints[i * 2 + 1] =  plotBottom - curveValues[i];
                if ((curvePoints[i * 2 + 1] >=  plotTop) && (curvePoints[i * 2 + 1] <= plotBottom)) {
                    canvas.drawPoint(curvePoints[i * 2], curvePoints[i * 2 + 1], pointPaint);
                    if(i>0) {
                        if(Math.abs(curvePoints[i*2+1]-curvePoints[(i-1)*2+1]) > plotHeight/150) {
                            canvas.drawLine(curvePoints[(i-1)*2], curvePoints[(i-1)*2 + 1], curvePoints[i*2], curvePoints[i*2 + 1], pointPaint);
                        }
                    }
                }
            }

    }

    /**
     * Returns the first selected filter tracer, or -1 if none; it needs filterTracers to be set.
     */
    private int getFilterTracerSelected() {
        for(int i=0; i<filterTracers.length; i++)
            if(filterTracers[i].isSelected())
                return i;
        return -1;
    }

    /**
     * Returns the first selected band tracer, or -1 if none; it needs tracers to be set.
     */
    private int getTracerSelected() {
        for(int i=0; i<tracers.length; i++)
            if(tracers[i].isSelected())
                return i;
        return -1;
    }

    /**
     * Only sets the flag; the render thread draws the change on its next poll, within about 10 ms
     * while the surface exists.
     */
    public void requestRedraw() {
        dirty = true;
    }

    /**
     * The curve buffers are sized from tracers[0], so at least one band tracer is needed. The
     * arrays are kept by reference, so later changes to the tracers show up once refreshTracers or
     * requestRedraw is called.
     */
    public void setTracers(ChannelCurve[] tracers, FilterTracer[] filterTracers) {
        this.tracers = tracers;
        this.filterTracers = filterTracers;
        curveValues = new float[this.tracers[0].getValues().length];
        curvePoints = new float[this.tracers[0].getValues().length * 2];
		refreshTracers();
    }

	/**
	 * Recomputes every tracer through ChartMath and asks for a redraw; call it after tracer
	 * positions change outside of touch handling.
	 */
	public void refreshTracers() {
		for (int i = 0; i < tracers.length; i++) {
            ChartMath.updateTracer(tracers[i]);
		}
        for (int i = 0; i < filterTracers.length; i++) {
            ChartMath.updateFilterTracer(filterTracers[i]);
        }
		requestRedraw();
	}
	
    /**
     * getAction is not masked, so multi-touch pointer actions match no case and are ignored.
     * Returning true keeps the move and up events coming after a down.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            selectTracer(event);
            requestRedraw();
            break;

        case MotionEvent.ACTION_UP:
            releaseTracer(event);
            requestRedraw();
            break;

        case MotionEvent.ACTION_MOVE:
            moveTracer(event);
            requestRedraw();
            break;
        }

        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,  int height) {
        AppLog.debug("ChartView", "surfaceChanged");
    }

    /**
     * A new surface has no content, so a redraw is requested right after the thread starts.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppLog.debug("ChartView", "surfaceCreated");
        startRenderThread();
        requestRedraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Blocks in stopRenderThread until the render thread has ended, so no frame is drawn after
        // this returns.
        AppLog.debug("ChartView", "surfaceDestroyed");

        stopRenderThread();
    }

    /**
     * The padding setters take effect at the next drawChart and do not request a redraw
     * themselves.
     */
    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    public void setChartViewListener(ChartViewListener listener) {
        this.listener = listener;
    }

    /**
     * Mode 1 lets band tracers move horizontally and sends frequency callbacks; any other value
     * locks their x.
     */
    public void setEQMode(int mode) {
        eqMode = mode;
    }

    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
    }

    public void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    /**
     * Label arrays are kept by reference; call requestRedraw after changing them.
     */
    public void setXAxisLabel(AxisLabel[] labels) {
        xLabels = labels;
    }

    public void setYAxisLabel(AxisLabel[] labels) {
        yLabels = labels;
    }
}
