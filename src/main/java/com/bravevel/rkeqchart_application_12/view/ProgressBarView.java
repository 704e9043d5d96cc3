/*
 * Draws a circular progress indicator of 15 dots spread evenly over 270 degrees. Dots whose angle
 * is within the current progress take the progress colour, and the rest take the background
 * colour. Both colours come from styled attributes, with fallbacks. Callers set max before
 * progress, because clamp uses max as its upper bound. Ring geometry is recomputed inside onDraw
 * only when the view size has changed.
 */
package com.bravevel.rkeqchart_application_12.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bravevel.rkeqchart_application_12.util.AppLog;

public class ProgressBarView extends View {
    private int           viewWidth      = 0;
    private int           viewHeight     = 0;
    private int           centerX        = 0;
    private int           centerY        = 0;
    private int           radius         = 0;
    private int           backgroundColor;
    private int           progressColor;
    private float         max            = 0;
    private float         progress       = 0;
    private float         sweepAngle     = 0;
    private Paint         trackPaint;
    private Paint         fillPaint;
    private Paint         dotPaint;
    private RectF         ringRect;
    private int           tickSize       = 0;
    private int           dotSize        = 0;
    
    public ProgressBarView(Context context) {
        super(context);
        initAttributes(context, null);
    }
    
    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }
    
    public ProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }
    
    /**
     * Keeps a value within 0 to max. While max is still 0, every value clamps to 0.
     */
    private float clamp(float value) {
        if (value < 0) {
            value = 0;
        } else if (value > max) {
            value = max;
        }
        return value;
    }
    
    private void initAttributes(Context context, AttributeSet attrs) {
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);

        // The colours are read by index 0 and 1 of the styleable array. The defaults apply when an
        // attribute is absent, and recycle returns the TypedArray once both reads are done.
        TypedArray a = context.obtainStyledAttributes(attrs,
                com.bravevel.rkeqchart_application_12.R.styleable.ProgressBarView);
        backgroundColor = a.getColor(0, Color.parseColor("#ff606060"));
        progressColor = a.getColor(1, Color.parseColor("#ffe0e000"));
        a.recycle();

    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Geometry is cached and recomputed whenever the size changes. For example, 280x280 gives
        // radius 140, dotSize 10, and a ring radius of 130.
        if (viewWidth != getWidth() || viewHeight != getHeight()) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            AppLog.debug("ProgressBarView", "width: " + viewWidth);
            AppLog.debug("ProgressBarView", "height: " + viewHeight);
            centerX = viewWidth / 2;
            centerY = viewHeight / 2;
            // The dot size is taken from the half-size before the ring is shrunk by it, so the
            // dots stay inside the view.
            radius = Math.min(viewWidth, viewHeight) / 2;
            dotSize = radius / 14;
            radius -= dotSize;
            ringRect = new RectF();
            ringRect.left = centerX - radius;
            ringRect.top = centerY - radius;
            ringRect.right = centerX + radius;
            ringRect.bottom = centerY + radius;
            tickSize = radius / 14;
        }
        
        // the 15 dots are spread over 270 degrees, starting 45 degrees from the bottom
        final float progressAngle = 270f * (progress / max);
        // Equals 270 / 14: 15 dots have 14 gaps between them.
        final float angleInterval = 19.285715f;

        for (int i = 0; i < 15; i++) {
            float angle = angleInterval * i;
            // The angle starts at 45 degrees and grows with i. With x = centre - r*sin and y =
            // centre + r*cos, dot 0 sits at the lower left, the dot at 180 degrees sits at the
            // top, and the last dot sits at the lower right.
            float thetaRadians = (float) ((45f + angle) / 180f * Math.PI);
            float x = Math.abs(centerX - radius * (float) Math.sin(thetaRadians));
            float y = Math.abs((float) Math.cos(thetaRadians) * radius + centerY);
            // Dot 0 sits at angle 0, so it would always pass this test. The check below keeps it
            // unlit until progress reaches 2 degrees. For example, with max 100 and progress 60,
            // progressAngle is 162, which lights dots 0 through 8.
            if (progressAngle >= angle) {
                if (progressAngle < 2) {
                    dotPaint.setColor(backgroundColor);
                    canvas.drawCircle(x, y, dotSize / 2, dotPaint);
                } else {
                    dotPaint.setColor(progressColor);
                    canvas.drawCircle(x, y, dotSize / 2, dotPaint);
                }
            } else {
                dotPaint.setColor(backgroundColor);
                canvas.drawCircle(x, y, dotSize / 2, dotPaint);
            }

            
        }
        
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Takes effect on the next draw. A progress value set earlier keeps its old clamp.
     */
    public void setMax(int m) {
        max = m;
        invalidate();
    }
    
    /**
     * Clamps against the current max, so calling this before setMax always stores 0.
     */
    public void setProgress(float p) {
        this.sweepAngle = clamp(p) / max * 270;
        progress = clamp(p);
        invalidate();
    }
}
