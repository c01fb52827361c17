/*
 * Stand-in for the dial time picker library (not served by Maven Central): a dial whose hand is
 * dragged round to pick a time of day. One turn is 24 hours, so the hand at the top is 00:00 and
 * at the bottom 12:00. Only the members the app calls are here.
 */
package picker.ugurtekbas.com.Picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Picker extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int minutesOfDay;
    private int dialColor = Color.LTGRAY;
    private int handColor = Color.DKGRAY;

    public Picker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the time; the last two are the dial and hand colours, -1 keeps the current ones. */
    public void setTime(int hour, int minute, int dialColor, int handColor) {
        minutesOfDay = (hour * 60 + minute) % 1440;
        if (dialColor != -1) this.dialColor = dialColor;
        if (handColor != -1) this.handColor = handColor;
        invalidate();
    }

    /** The hour of the picked time (0-23). */
    public int getHour(int format) {
        return minutesOfDay / 60;
    }

    /** The minute of the picked time. */
    public int getMinute(int format) {
        return minutesOfDay % 60;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            double dx = event.getX() - getWidth() / 2f;
            double dy = event.getY() - getHeight() / 2f;
            // Angle clockwise from the top, 0 to 360.
            double angle = (Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360;
            minutesOfDay = (int) Math.round(angle / 360 * 1440) % 1440;
            invalidate();
            return true;
        }
        return action == MotionEvent.ACTION_UP || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        paint.setColor(dialColor);
        canvas.drawCircle(cx, cy, r, paint);
        double angle = Math.toRadians(minutesOfDay / 1440.0 * 360);
        paint.setColor(handColor);
        paint.setStrokeWidth(r / 10);
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(angle) * r * 0.9), cy - (float) (Math.cos(angle) * r * 0.9), paint);
        paint.setTextSize(r / 3);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.format("%02d:%02d", getHour(1), getMinute(1)), cx, cy + r / 2, paint);
    }
}
