/*
 * Builds the call-info overlay from an inflated layout, fills its text lines and icons through
 * setters, and shows it as an overlay window. Only one toast is tracked at a time in the static
 * current. show first dismisses whatever is up, adds the view at a y derived from position, and
 * posts timeout on the main-thread handler. hide cancels that timeout, removes the view if it is
 * showing, and clears current when it is this toast.
 */
package ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalio.headuckblocker.dev.R;

/**
 * The caller-info overlay: a window over the screen showing who calls, shown for a call and
 * dismissed when the ringing ends or its duration runs out. The drag-to-position settings screen
 * shows the same view as a preview.
 */
public class CustomToast {

    public enum Style { CALL_INFO }

    /** The toast on screen, if any; dismiss() removes it. */
    static CustomToast current = null;
    /**
     * Bound to the main looper, so timeout always runs on the main thread.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());

    public final Context context;
    public Style style = Style.CALL_INFO;
    public WindowManager windowManager;
    public final View toastView;
    /** The number line. */
    public final TextView textView;
    public final ImageView levelIcon, actionIcon;
    final TextView nameView, historyView, reasonView, simView, iddView, categoryView;
    final ImageView categoryIcon;
    /** Vertical position in percent of the screen height (0 top, 100 bottom). */
    public long position = 30;
    /**
     * In milliseconds, as passed to postDelayed.
     */
    int duration = 4500;
    /**
     * True between addView in show and removeView in hide; guards against removing the view twice.
     */
    boolean showing = false;
    /**
     * One instance per toast, so removeCallbacks in hide cancels only this toast's pending
     * timeout.
     */
    final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public CustomToast(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Inflated with no parent because the view is added straight to a window.
        toastView = LayoutInflater.from(context).inflate(R.layout.toast_call_info, null);
        textView = toastView.findViewById(R.id.toast_number);
        nameView = toastView.findViewById(R.id.toast_name);
        historyView = toastView.findViewById(R.id.toast_history);
        reasonView = toastView.findViewById(R.id.toast_reason);
        simView = toastView.findViewById(R.id.toast_sim);
        iddView = toastView.findViewById(R.id.toast_idd);
        categoryView = toastView.findViewById(R.id.toast_category);
        categoryIcon = toastView.findViewById(R.id.toast_category_icon);
        levelIcon = toastView.findViewById(R.id.toast_level_icon);
        actionIcon = toastView.findViewById(R.id.toast_action_icon);
    }

    static void setText(TextView view, String text) {
        view.setText(text);
        // Null or empty text hides the line with GONE so it takes no space; any other text shows
        // it.
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setContent(String number, String name, String history, String summary, String simLabel, String iddType, String cat) {
        setText(textView, number);
        setText(nameView, name);
        setText(historyView, history);
        setText(reasonView, summary);
        setText(simView, simLabel);
        setText(iddView, iddType);
        setText(categoryView, cat);
    }

    public void setAnonymousContent(String number, String name, String history, String summary, String simLabel) {
        // IDD type and category are passed as null, so both lines are hidden.
        setContent(number, name, history, summary, simLabel, null, null);
    }

    /** The reason label: its background drawable, background colour and text colour. */
    public void setReasonStyle(int drawableRes, int bgColor, int textColor) {
        // A drawable of 0 means none: the label gets a plain colour background instead.
        if (drawableRes != 0) {
            reasonView.setBackgroundResource(drawableRes);
            // mutate keeps the tint off other views sharing the same drawable; SRC_IN recolours
            // the drawable's shape with bgColor.
            reasonView.getBackground().mutate().setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
        } else {
            reasonView.setBackgroundColor(bgColor);
        }
        reasonView.setTextColor(textColor);
    }

    public void setBackgroundColorRes(int colorRes) {
        toastView.setBackgroundResource(colorRes);
    }

    public void setTextColor(int color) {
        // reasonView is left out, keeping the colour set by setReasonStyle.
        for (TextView view : new TextView[]{textView, nameView, historyView, simView, iddView, categoryView})
            view.setTextColor(color);
    }

    public void setCategoryPrimary(int color) {
        categoryIcon.setBackgroundColor(color);
    }

    public void setCategorySecondary(int iconRes) {
        categoryIcon.setImageResource(iconRes);
    }

    public void setSimColor(int color) {
        // -1 leaves the current SIM colour unchanged.
        if (color != -1)
            simView.setTextColor(color);
    }

    public void setContainer(WindowManager container) {
        // Null keeps the window manager taken in the constructor.
        if (container != null)
            windowManager = container;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isShowing() {
        return showing;
    }

    public int getAnimationStyle() {
        return android.R.style.Animation_Toast;
    }

    /** Shows this toast in place of any other, for the set duration. */
    public void show() {
        // Removes any toast already shown, this one included, so a second show does not add the
        // view twice.
        dismiss();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        params.format = PixelFormat.TRANSLUCENT;
        // Android O and later use TYPE_APPLICATION_OVERLAY for such windows; older versions use
        // TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.windowAnimations = getAnimationStyle();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Measured at full screen width with free height to learn its height before it is added.
        toastView.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Position is clamped to 0..100 and scales the free space below the view; e.g. a 2000 px
        // screen, a 400 px view and position 30 give y = 1600 * 30 / 100 = 480.
        params.y = (int) ((metrics.heightPixels - toastView.getMeasuredHeight()) * Math.max(0, Math.min(100, position)) / 100);
        windowManager.addView(toastView, params);
        showing = true;
        current = this;
        handler.postDelayed(timeout, duration);
    }

    void hide() {
        handler.removeCallbacks(timeout);
        // The showing check makes a second hide do nothing, as when both timeout and dismiss run.
        if (showing) {
            showing = false;
            windowManager.removeView(toastView);
        }
        // current is cleared only when it is this toast, so hiding an older toast leaves a newer
        // one tracked.
        if (current == this)
            current = null;
    }

    /** Removes the toast on screen, if there is one. */
    public static void dismiss() {
        if (current != null)
            current.hide();
    }
}
