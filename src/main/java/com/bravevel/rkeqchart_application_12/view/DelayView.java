/*
 * Shows a grid the user can drag a round tracer across, and turns the tracer's position into four
 * per-corner delay values that go to a DelayViewListener. The tracer position lives in DelayState
 * in grid-local pixels. A drag runs moveTracer, which clamps that position, calls computeDelays
 * and redraws. Each draw paints three parts in a fixed order: nested grid outlines, fans of arcs
 * from each grid corner toward the tracer, and the tracer bitmap. Grid geometry is only known
 * after layout, so it is built once in ensureInitialized on the first onDraw. That call also needs
 * the listener to be set beforehand, because it notifies the listener without a null check.
 */
package com.bravevel.rkeqchart_application_12.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bravevel.rkeqchart_application_1212.R;
import com.bravevel.rkeqchart_application_12.util.AppLog;

public class DelayView extends View
        implements
        GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener {

    private Paint        bitmapPaint;
    private int                   viewWidth;          // width in pixel
    private int                   viewHeight;
    private float                 gridLeft;           // grid left-x in pixel
    private float                 gridRight;
    private float                 gridWidth;          // x axis grid total width
    private float                 gridTop;            // y axis grid top
    private float                 gridBottom;
    private float                 gridHeight;
    /**
     * Both values are measured from the grid's top-left corner, not from the view's origin, just
     * like the tracer position in state.
     */
    private float                 centerX;            // x and y coordinator for origin
    private float                 centerY;
    
    private PointF lastTouch;
    /**
     * Holds the tracer centre in grid-local pixels, so (0,0) is (gridLeft, gridTop). It also holds
     * the tracer radius, the extra touch margin and the pressed flag that lets a drag move the
     * tracer.
     */
    DelayState state;
    /**
     * One handle per grid corner, with index 0 top-left, 1 top-right, 2 bottom-left and 3
     * bottom-right, the same order as the delays array. The handles stay null until initLayout
     * fills them.
     */
    ArcHandle[] arcHandles;
    /**
     * A scratch rectangle that drawArcs reuses as the bounds of every ring, so no new rectangle is
     * allocated per ring.
     */
    RectF gridRect;
    
    /**
     * Set to the tracer radius times the square root of 2 and to the grid diagonal. Together they
     * bound the range that scales the arc spread angle and the ring spacing.
     */
    private float                 minArcRadius;
    private float                 maxArcRadius;
    
    /**
     * Real-world room size, used to scale pixel gaps in computeDelays. Both stay 0 until their
     * setters run, and while they are 0 every distance, and so every delay, comes out 0.
     */
    private float widthReal;
    private float heightReal;
    
    Bitmap normalBitmap;
    Bitmap pressedBitmap;
    
    private Paint                 linePaint;
    
    private  Paint                 arcPaint;
    private boolean               initialized         = false;
    
    private GestureDetector       gestureDetector;
    private ScaleGestureDetector scaleDetector;
    
    private DelayViewListener     listener;
    
    public DelayView(Context context) {
        super(context);
        initView(context, null, 0);
    }
    
    /**
     * Treats (x, y) as a view coordinate for the tracer centre and clamps it so the whole circle
     * stays inside the grid, then stores it in grid-local form. For example, with gridLeft 20,
     * gridWidth 400 and radius 30, x = 40 stores 30, x = 300 stores 280 and x = 410 stores 370.
     * Delays are always recomputed, but the listener only hears about them when updateDelays is
     * true.
     */
    private void moveTracer(final float x, final float y, final boolean updateDelays) {
        
        if (x <= gridLeft + state.getTracerRadius()) {
            state.setX(state.getTracerRadius());
        } else if (x >= gridRight - state.getTracerRadius())  {
            state.setX(gridWidth - state.getTracerRadius());
        } else {
            state.setX(x - gridLeft);
        }

        if (y <= gridTop + state.getTracerRadius()) {
            state.setY(state.getTracerRadius());
        } else if (y >= gridBottom - state.getTracerRadius())  {
            state.setY(gridHeight - state.getTracerRadius());
        } else {
            state.setY(y - gridTop);
        }
        computeDelays(widthReal, heightReal,
                updateDelays);
        invalidate();
    }
    
    public DelayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }
    
    public DelayView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initView(context, attrs, style);
    }
    /**
     * Builds only size-independent objects here, because the view has no width or height yet. Grid
     * geometry and the corner handles wait for initLayout.
     */
    private void initView(Context context, AttributeSet attributeSet, int defStyle) {
        AppLog.debug("DelayView" , "DelayView init");
        lastTouch = new PointF(0,0);
        
        state = new DelayState();
        arcHandles = new ArcHandle[4];
        gridRect = new RectF();
        
        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setIsLongpressEnabled(false);
        scaleDetector = new ScaleGestureDetector(context, this);
        bitmapPaint =  new Paint();
        normalBitmap = BitmapFactory
                .decodeResource(getResources(), R.drawable.music_normal);
        pressedBitmap = BitmapFactory
                .decodeResource(getResources(), R.drawable.music_press);
        bitmapPaint.setAntiAlias(true);
        
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2.0f);
        linePaint.setColor(getResources().getColor(R.color.color_delay_view_line));
        linePaint.setAntiAlias(true);

        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4.0f);
        arcPaint.setColor(getResources().getColor(R.color.color_delay_view_fan_shaped));
        arcPaint.setAntiAlias(true);
        
    }
    
    /**
     * The tracer is drawn last so its bitmap sits on top of the arcs and the grid.
     */
    private void drawAll(Canvas canvas) {
        drawGrid(canvas);
        drawArcs(canvas);
        drawTracer(canvas);
    }
    
    /**
     * The angle is in degrees. Screen y grows downward, so a positive angle turns clockwise; for
     * example, 90 places the point directly below the centre.
     */
    private static void setPointOnCircle(PointF point, float centerX, float centerY, float radius, float angle) {
        point.set((float) (centerX + radius * Math.cos(angle * Math.PI / 180f)),
                (float) (centerY + radius * Math.sin(angle * Math.PI / 180f)));
    }
    
    /**
     * Hit-tests a square around the tracer centre, extended by radius plus touch margin on each
     * side, in view coordinates. A hit only sets pressed, without moving the tracer, so later
     * ACTION_MOVE events drag it from where the finger is.
     */
    private void handleTouchDown(MotionEvent event) {
        AppLog.debug("DelayView",
                "tracer XAxis: " + (gridLeft + state.getX()) + " YAxis: " + (gridTop + state.getY()));
        final float left = gridLeft + (state.getX() - state.getTracerRadius() - state.getTouchMargin());
        final float right = gridLeft + (state.getX() + state.getTracerRadius() + state.getTouchMargin());
        final float top = gridTop + (state.getY() - state.getTracerRadius() - state.getTouchMargin());
        final float bottom = gridTop + (state.getY() + state.getTracerRadius() + state.getTouchMargin());

        if (event.getX() >= left && event.getX() <= right &&
                event.getY() >= top && event.getY() <= bottom) {
            AppLog.debug("DelayView", "delayTracer is On");
            state.setPressed(true);
        } else {
            AppLog.debug("DelayView", "delayTracer is Off");
            lastTouch.set(event.getX(), event.getY()); // backup touch
        }
        
    }
    
    /**
     * compute delay times according to left-top coordinator (xDelayTracer, yDelayTracer)
     */
    private void computeDelays(float widthReal,
                               float heightReal,
                               boolean updateDelays) {
        // The four array slots follow the corner order of arcHandles: top-left, top-right,
        // bottom-left, bottom-right.
        final int     SPEAKERS = 4;
        int i;
        int corner;
        float squareCX2;
        float squareCY2;
        float squareW2;
        float squareH2;
        float min;
        float max;
        float[] squaredGaps  = new float[SPEAKERS];
        float[] distances   = new float[SPEAKERS];
        float[] errors = new float[SPEAKERS];
        int[]   delays        = new int[SPEAKERS];

        //step 1, compute the distance from the tracer to each of the SPEAKERS corners
        squareCY2 = (float) Math.pow((state.getY() - state.getTracerRadius()) * (heightReal / gridHeight), 2);
        
        // Each gap is measured from the edge of the tracer's travel range, so it is 0 when the
        // tracer touches that side. It is then scaled to real units by realSize / gridSize.
        squareCX2 = (float) Math.pow((state.getX() - state.getTracerRadius()) * (widthReal / gridWidth), 2);
        
        squareH2 = (float) Math.pow((gridHeight - state.getY() - state.getTracerRadius()) * (heightReal / gridHeight),
        2);
        
        squareW2 = (float) Math.pow((gridWidth - state.getX() - state.getTracerRadius()) * (widthReal / gridWidth), 2);
        
        squaredGaps[0] = squareCY2;
        squaredGaps[1] = squareCX2;
        squaredGaps[2] = squareH2;
        squaredGaps[3] = squareW2;
        
        // Each corner's distance combines its vertical and horizontal gap. For example, top-right
        // uses the gap to the top (slot 0) and the gap to the right (slot 3).
        distances[0] = (float) Math.sqrt(squaredGaps[0] + squaredGaps[1]);
        distances[1] = (float) Math.sqrt(squaredGaps[0] + squaredGaps[3]);
        distances[2] = (float) Math.sqrt(squaredGaps[1] + squaredGaps[2]);
        distances[3] = (float) Math.sqrt(squaredGaps[2] + squaredGaps[3]);

        //step 2, subtract the min distance from each distance
        min = distances[0];
        for (i = 1; i < SPEAKERS; i++) {
            if (min > distances[i]) {
                min = distances[i];
            }
        }
        
        // Subtracting the same minimum from every distance leaves each max - distance difference
        // unchanged. It only makes the nearest corner read 0.
        if (min > 0) {
            for (i = 0; i < SPEAKERS; i++) {
                distances[i] -= min;
            }
        }
        
        //step 3, compute errors and delays
        max = distances[0];
        for (i = 1; i < SPEAKERS; i++) {
            if (max < distances[i]) {
                max = distances[i];
            }
        }
        
        // The farthest corner gets 0 and nearer corners get larger values, with the int cast
        // dropping any fraction. For example, if two corners differ by 0.5, the nearer one gets
        // 0.5 * 1000000 / 346 ≈ 1445.08, stored as 1445.
        for (corner = 0; corner < SPEAKERS; corner++) {
            errors[corner] = max - distances[corner];
            delays[corner] = (int) (errors[corner] * 1000 * 1000 / 346);
        }
        
        if (updateDelays) {
            // The listener has no null check, so it must be set before any drag.
            listener.onDelaysChanged(delays); // make delay effective
        }
    }
    
    /**
     * Draws three nested rounded rectangles, each inset by one tenth of gridWidth on all four
     * sides, vertical sides included. For example, a 400-pixel grid gives insets of 0, 40 and 80.
     * The outer one is pulled in 2 pixels so its stroke stays inside the grid.
     */
    private void drawGrid(Canvas canvas) {
        RectF toDraw = new RectF();
        float gridLineGap = gridWidth / 10;
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                toDraw.set(gridLeft + i * gridLineGap + 2,
                        gridTop + i * gridLineGap + 2,
                        gridRight - i * gridLineGap - 2,
                        gridBottom - i * gridLineGap - 2);
            } else {
                toDraw.set(gridLeft + i * gridLineGap,
                        gridTop + i * gridLineGap,
                        gridRight - i * gridLineGap,
                        gridBottom - i * gridLineGap);
            }
            
            canvas.drawRoundRect(toDraw, 10, 10, linePaint);
        }
    }
    
    private void handleTouchUp(MotionEvent event) {
        state.setPressed(false);
        invalidate();
    }
    
    /**
     * Needs a laid-out view, because getWidth and getHeight return 0 before layout. For that
     * reason ensureInitialized calls it from onDraw and not from the constructor.
     */
    private void initLayout() {
        AppLog.debug("DelayView", "drawInit");
        viewWidth = getWidth();
        viewHeight = getHeight();
        
        gridLeft = getPaddingLeft();
        gridRight = viewWidth - getPaddingRight();
        
        gridWidth = gridRight - gridLeft;
        
        gridTop = getPaddingTop();
        
        gridBottom = viewHeight - getPaddingBottom();
        gridHeight = gridBottom - gridTop;

        centerX = gridWidth / 2;
        centerY = gridHeight / 2;

        AppLog.debug("DelayView", "width: " + viewWidth + " height: " + viewHeight);
        AppLog.debug("DelayView", "xGridStart: " + gridLeft + " xGridEnd: " + gridRight);
        AppLog.debug("DelayView", "yGridStart: " + gridTop + " yGridEnd: " + gridBottom);
        AppLog.debug("DelayView", "xGridTotal: " + gridWidth + " yGridTotal: " + gridHeight);
        
        // Corner handles use view coordinates, while the tracer uses grid-local ones.
        arcHandles[0] = new ArcHandle(0, gridLeft, gridTop);     // left top
        arcHandles[1] = new ArcHandle(1, gridRight, gridTop);    // right top
        arcHandles[2] = new ArcHandle(2, gridLeft, gridBottom);  // left bottom
        arcHandles[3] = new ArcHandle(3, gridRight, gridBottom); // right bottom
        
        // For example, radius 30 gives about 42.43, and a 400 by 300 grid gives a maximum of 500.
        minArcRadius = (float) Math.sqrt(Math.pow(state.getTracerRadius(), 2) * 2);
        maxArcRadius = (float) Math.sqrt(Math.pow(gridWidth, 2) + Math.pow(gridHeight, 2));
    }
    
    /**
     * Scales the whole bitmap into a square twice the tracer radius on each side, centred on the
     * tracer in view coordinates. The int casts truncate the edges.
     */
    private void drawTracer(Canvas canvas) {
        Rect toDraw = new Rect((int) (gridLeft + state.getX() - state.getTracerRadius()),
                (int) (gridTop + state.getY() - state.getTracerRadius()),
                (int) (gridLeft + state.getX() + state.getTracerRadius()),
                (int) (gridTop + state.getY() + state.getTracerRadius()));
        if (state.isPressed() == true) {
            canvas.drawBitmap(pressedBitmap, null, toDraw, bitmapPaint);

        } else {
            canvas.drawBitmap(normalBitmap, null, toDraw, bitmapPaint);
        }
        
    }
    
    /**
     * Moves only while pressed is set by a hit in handleTouchDown. Each move sends fresh delays to
     * the listener.
     */
    private void handleTouchMove(MotionEvent event) {
        AppLog.debug("DelayView",
                "--- onTouchMove --- x: " + event.getX() + " y: " + event.getY());
        
        if (state.isPressed() == true) {
            moveTracer(event.getX(), event.getY(), true);
        }
        
    }
    
    /**
     * Returns the direction from (x1, y1) to (x2, y2) in degrees, measured clockwise from +x in
     * screen coordinates. For example, down-right at 45 degrees gives 45, down-left gives 135,
     * up-left gives 225 and up-right gives -45. If the points share an x or a y value, none of the
     * quadrant tests match and the result is 0.
     */
    private static float angleOf(float x1, float y1, float x2, float y2) {
        float angle = 0f;
        float x = Math.abs(x2 - x1);
        float y = Math.abs(y2 - y1);
        angle = (float) (Math.atan2(y, x) * 180 / Math.PI);
        if (x2 > x1 && y2 > y1) {
            // first quadrant; in screen coordinates x increases to the right and y increases downwards
        } else if (x2 < x1 && y2 > y1) {
            // second quadrant
            angle = 180 - angle;
        } else if (x2 > x1 && y2 < y1) {
            // fourth quadrant
            angle = 0 - angle;
        } else if (x2 < x1 && y2 < y1) {
            // third quadrant
            angle = 180 + angle;
        } else {
            angle = 0f;
        }
        return angle;
    }

    /**
     * Corner-to-tracer distances are taken in grid-local terms. This matches the view-coordinate
     * corners, because both use the same offset.
     */
    private void drawArcs(Canvas canvas) {

        arcHandles[0].setDistance((float) Math.sqrt(Math.pow(state.getX(), 2)
                + Math.pow(state.getY(), 2)));
        arcHandles[1].setDistance((float) Math.sqrt(Math.pow(gridWidth - state.getX(), 2)
        + Math.pow(state.getY(), 2)));
        arcHandles[2].setDistance((float) Math.sqrt(Math.pow(state.getX(), 2)
        + Math.pow(gridHeight - state.getY(), 2)));
        arcHandles[3].setDistance((float) Math.sqrt(Math.pow(gridWidth - state.getX(), 2)
                + Math.pow(gridHeight - state.getY(), 2)));
        
        float offset;
        for (int i = 0; i < 4; i++) {
            offset = arcHandles[i].getDistance();
            
            // Shortens each radius by the tracer diameter, with 0 as the floor, so the arcs stop
            // short of the tracer.
            if (offset > state.getTracerRadius() * 2)  {
                offset = offset - state.getTracerRadius() * 2;
            }
            else {
                offset = 0;
            }
            arcHandles[i].setDistance(offset);
            float degree = angleOf(arcHandles[i].getX(), arcHandles[i].getY(),
                    gridLeft + state.getX(), gridTop + state.getY());
            arcHandles[i].setAngle(degree);
            final float SPREAD_ANGLE_MIN = 10f;
            final float SPREAD_ANGLE_MAX = 15f;
            // Maps distance linearly onto a spread of 10 to 15 degrees. A distance equal to
            // minArcRadius gives 10, one equal to maxArcRadius gives 15, and one halfway gives
            // 12.5. The rate is not clamped, so a distance below minArcRadius gives less than 10.
            float spreadRate = (arcHandles[i].getDistance() - minArcRadius) /
                    (maxArcRadius - minArcRadius);
            float spreadAngle = SPREAD_ANGLE_MAX * spreadRate +
                    SPREAD_ANGLE_MIN * (1 - spreadRate);
            arcHandles[i].setSpreadAngle(spreadAngle);
        }
        
        for (int i = 0; i < 4; i++) {
            setPointOnCircle(arcHandles[i].getStartPoint(), arcHandles[i].getX(), arcHandles[i].getY(), arcHandles[i].getDistance()
                    , arcHandles[i].getStartAngle());
            setPointOnCircle(arcHandles[i].getEndPoint(), arcHandles[i].getX(), arcHandles[i].getY(), arcHandles[i].getDistance()
                    , arcHandles[i].getEndAngle());
        }
        Path arcPath = new Path();
        // Rings sit at fixed multiples of one 24th of the radius range, so a corner farther away
        // gets more rings. For example, an interval of about 19.07 and a distance of 100 give 5
        // rings, with radii from about 19.07 up to about 95.3.
        float circleInterval = (maxArcRadius - minArcRadius) / 24;
        for (int i = 0; i < 4; i ++) {
            int count = (int) (arcHandles[i].getDistance() / circleInterval);
            for (int j = 0; j < count; j++) {
                float tempRadius = (j+1) * circleInterval;
                gridRect.set(arcHandles[i].getX() - tempRadius, arcHandles[i].getY() - tempRadius,
                        arcHandles[i].getX() + tempRadius, arcHandles[i].getY() + tempRadius);
                // forceMoveTo true starts each ring as a separate subpath, so no line joins one
                // ring to the next.
                arcPath.arcTo(gridRect, arcHandles[i].getStartAngle(),arcHandles[i].getEndAngle() - arcHandles[i].getStartAngle() ,true);
            }
        }
        
        canvas.drawPath(arcPath, arcPaint);
        
    }
    
    /**
     * Returns defaultSize when the spec is UNSPECIFIED, and the smaller of defaultSize and the
     * spec size when it is AT_MOST.
     */
    public int measureSize(int defaultSize, int measureSpec) {
        int result = defaultSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) { // this view.layout_width or layout_height = "xxx"dp
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        }
        return result;
    }
    
    /**
     * Resets the tracer, then turns its stored position back into view coordinates so moveTracer
     * can clamp it and recompute. The listener is not notified.
     */
    public void refresh() {
        state.reset();
        moveTracer(gridLeft + state.getX(), gridTop + state.getY(), false);
    }

    /**
     * x and y are grid-local pixels. They are converted to view coordinates because moveTracer
     * expects those, and the result is clamped like a drag but without notifying the listener.
     */
    public void setTracerPosition(float x, float y) {
        state.setX(x);
        state.setY(y);
        moveTracer(gridLeft + state.getX(), gridTop + state.getY(), false);
    }
    
    /**
     * Runs only once, so later size changes do not rebuild the grid. Layout runs before the
     * listener callback so the listener sees valid grid values, for example when it calls
     * setTracerPosition.
     */
    public void ensureInitialized() {
        if (initialized == false) {
            initLayout();
            listener.onViewInitialized();
            
            initialized = true;
        }
    }
    
    public float getCenterX() {
        return centerX;
    }
    
    public float getCenterY() {
        return centerY;
    }
    
    public float getDelayTracerX() {
        return state.getX();
    }
    
    public float getDelayTracerY() {
        return state.getY();
    }
    
    // Gesture handling
    @Override
    public boolean onDown(MotionEvent event) {
        AppLog.debug("DelayView", "GestureDetector --- onDown --- x: " + event.getX() + " y: "
                + event.getY());
        return true;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ensureInitialized();
        drawAll(canvas);
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        AppLog.debug("DelayView", "GestureDetector --- onFling ---");
        AppLog.debug("DelayView", "GestureDetector --- onFling velocityX: " + velocityX
                + " velocityY: " + velocityY);
        return true;
    }
    
    @Override
    public void onLongPress(MotionEvent event) {
        AppLog.debug("DelayView", "GestureDetector --- onLongPress ---");
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a default of 0, an AT_MOST spec, as with wrap_content, measures as 0. The view only
        // gets a size from an EXACTLY spec.
        int width = measureSize(0, widthMeasureSpec);
        int height = measureSize(0, heightMeasureSpec);
        
        AppLog.debug("DelayView", "onMeasure width: " + width + " height: " + height);

        // must use this method, otherwise throws IllegalStateException
        setMeasuredDimension(width, height);
    }
    
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        AppLog.debug("DelayView", "OnScaleGestureListener --- onScale ---");
        if (detector.isInProgress()) {
            float scale = detector.getScaleFactor();
            float xFocus = detector.getFocusX();
            float yFocus = detector.getFocusY();
            
            AppLog.debug("DelayView", "OnScaleGestureListener --- scale: " + scale);
            AppLog.debug("DelayView", "OnScaleGestureListener --- xFocus: " + xFocus
                    + " yFocus: " + yFocus);
        }
        return true;
    }
    
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        
        return true;
    }
    
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        AppLog.debug("DelayView", "GestureDetector --- onScroll e2-x: " + e2.getX() + " e2-y: "
                + e2.getY());
        AppLog.debug("DelayView", "GestureDetector --- onScroll distanceX: " + distanceX
                + " distanceY: " + distanceY);

        return true;
    }
    
    @Override
    public void onShowPress(MotionEvent event) {
        AppLog.debug("DelayView", "GestureDetector --- onShowPress ---");
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        AppLog.debug("DelayView", "GestureDetector --- onSingleTapUp ---");
        return true;
    }
    
    /**
     * Consumes every event so the up and move events after ACTION_DOWN keep arriving. getAction is
     * compared unmasked.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(event);
                break;
            case MotionEvent.ACTION_UP:
                handleTouchUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            default:
                break;
            
        }
        
        return true;
    }
    
    public void setDelayViewListener(DelayViewListener listener) {
        this.listener = listener;
    }
    
    /**
     * The new value takes effect on the next computeDelays, which runs on the next tracer move.
     */
    public void setHeightReal(float heightInMetres) {
        this.heightReal = heightInMetres;
    }
    
    public void setWidthReal(float widthInMetres) {
        this.widthReal = widthInMetres;
    }
    
}
