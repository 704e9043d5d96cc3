package pro.usura.usuraknob;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the UsuraKnob widget library's knob view (shrunk to what the app calls): a solid
 * circle with a pointer line. Angles are degrees clockwise from the bottom of the knob; a drag
 * turns the pointer towards the finger, held within [minAngle, maxAngle], and reports the angle
 * to the listener on every move and when the finger lifts.
 */
public class KnobView extends View {
    private final float minAngle = 45f;
    private final float maxAngle = 315f;
    private float currentAngle = minAngle;
    private a_2 listener;
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        knobPaint.setColor(0xff505050);
        pointerPaint.setColor(0xffffffff);
        pointerPaint.setStrokeWidth(6f);
    }

    public float getMinAngle() {
        return minAngle;
    }

    public float getMaxAngle() {
        return maxAngle;
    }

    /** Sets the pointer without notifying the listener or redrawing. */
    public void setCurrentAngle(float angle) {
        currentAngle = angle;
    }

    public void setListener(a_2 listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy) * 0.9f;
        canvas.drawCircle(cx, cy, r, knobPaint);
        double a = Math.toRadians(currentAngle);
        canvas.drawLine(cx, cy, (float) (cx - Math.sin(a) * r), (float) (cy + Math.cos(a) * r), pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - getWidth() / 2f;
                float dy = event.getY() - getHeight() / 2f;
                float angle = (float) Math.toDegrees(Math.atan2(-dx, dy));
                if (angle < 0) angle += 360f;
                currentAngle = Math.max(minAngle, Math.min(maxAngle, angle));
                invalidate();
                // the new angle is reported like the final one
            case MotionEvent.ACTION_UP:
                if (listener != null) listener.a(currentAngle);
                break;
        }
        return true;
    }
}
