/*
 * Shows the toast overlay as a floating window that the user drags up and down to choose where it
 * sits, and hands back that place as a percentage of the usable screen height. onCreate measures
 * the screen, sets up the touch and first-layout listeners, and reads the starting percentage from
 * the intent or from saved state. onStart fills the overlay with sample texts and counters, then
 * posts a task that adds the view to the window manager once the activity window is visible.
 * Dragging, the layout pass and the result all share percentY, dragY and viewHeight. A tap, a
 * touch outside the window or Back ends the activity with the percentage as the "position" extra,
 * and onStop removes the overlay and cancels any pending add.
 */
package com.obdalio.headuckblocker;

import app.block.Prefs;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.obdalio.headuckblocker.dev.R;

import logging.Logger;
import logging.LoggerFactory;
import toast.ToastOverlay;

public class DragToastActivity extends Activity {
    final static Logger log = LoggerFactory.getLogger("DragToast");

    /**
     * Created in onCreate; every later method reads it without a null check, so it must exist
     * before onStart or onStop run.
     */
    ToastOverlay overlay = null;
    /**
     * Pending task that adds the view; it is set to null once the view is added or in onStop, and
     * a null value also stops the retry loop.
     */
    private Runnable addViewTask;
    private Handler handler = null;

    /**
     * Current window offset in pixels. dragX changes while dragging, but every layout update pins
     * x to 0, so only dragY moves the window.
     */
    private int dragX;
    private int dragY;
    /**
     * Position as 0 to 100 percent of the free travel (screenHeight - viewHeight); this is the
     * value that is saved and returned.
     */
    private float percentY;
    /**
     * Display height in pixels, minus the status bar on the API levels handled in onCreate.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Set by the first layout pass; it is zero until then.
     */
    private int viewHeight;

    /**
     * Removes the view only while the overlay reports that it is showing. Both the finish paths
     * and onStop call this.
     */
    private void removeOverlay() {
        if (overlay.isShowing()) {
            WindowManager mgr = overlay.windowManager;
            if (mgr != null) mgr.removeView(overlay.view);
        }
    }

    private void returnResult() {
        Intent resultIntent = new Intent();
        // The cast to int drops the fraction (57.9 becomes 57) before widening to long, which
        // matches the getLongExtra read in onCreate.
        long y = (int) percentY;
        resultIntent.putExtra("position", y);
        log.debug("Return: {}", y);
        setResult(RESULT_OK, resultIntent);
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // receives no position.
        returnResult();
        super.onBackPressed(); // Required to call default behavior for back button
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty);

        overlay = new ToastOverlay(this);

        final View toastView = overlay.view;
        final WindowManager windowManager = overlay.windowManager;

        // Raw display metrics; these still include the status bar area.
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;

        log.debug("height: {}", screenHeight);
        log.debug("width: {}", screenWidth);

        // Only below Honeycomb or from JELLY_BEAN_MR1 on is the status bar subtracted; API levels
        // 11 to 16 keep the full height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
         || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Subtract the status bar height from the usable screen height
            int statusBarHeight = 0;
            // Looks up the system status bar dimension by name; if it is not found, the height
            // stays 0 and nothing is subtracted.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }

            log.debug("status bar height: {}", statusBarHeight);
            screenHeight -= statusBarHeight;

            log.debug("height adjusted: {}", screenHeight);
        }


        toastView.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            private float offsetX;
            private float offsetY;

            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                int eventAction = event.getAction();
                final WindowManager.LayoutParams lp;
                if (eventAction == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // The gap between the pointer and the window's top edge keeps the window from
                    // jumping under the finger: with dragY 300 and a press at rawY 350, offsetY is
                    // -50, so a move to 400 gives dragY 350.
                    offsetX = dragX - downX;
                    offsetY = dragY - downY;
                } else if (eventAction == MotionEvent.ACTION_MOVE) {
                    dragX = (int) (event.getRawX() + offsetX);
                    dragY = (int) (event.getRawY() + offsetY);

                    // Limit view height in dragging when absolute position goes beyond limit
                    percentY = (float) dragY / (screenHeight - viewHeight) * 100;
                    // Clamping also shifts the offset, so the window follows again as soon as the
                    // finger turns back. With offsetY -50 and rawY 10, dragY is -40; offsetY
                    // becomes -10 and dragY 0, so rawY 20 then gives dragY 10.
                    if (percentY < 0) {
                        percentY = 0;
                        offsetY -= dragY;
                        dragY = 0;
                    } else if (percentY > 100) {
                        percentY = 100;
                        offsetY += (screenHeight - viewHeight) - dragY;
                        dragY = (screenHeight - viewHeight);
                    }

                    // x is forced to 0 so the full-width window stays flush left however the
                    // finger moves sideways.
                    lp = (WindowManager.LayoutParams) v.getLayoutParams();
                    lp.x = 0;
                    lp.y = dragY;
                    v.setLayoutParams(lp);

                    // Apply the new position on the UI thread
                    if (windowManager != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                windowManager.updateViewLayout(v, lp);
                            }
                        });
                    }
                } else if (eventAction == MotionEvent.ACTION_UP) {
                    // Press-to-release distance decides between a tap and the end of a drag.
                    float dy = downY - event.getRawY();
                    float dx = downX - event.getRawX();

                    // A release close to the press point counts as a tap
                    double distance = Math.sqrt(dy * dy + dx * dx);
                    // The tap threshold is 5 dp, turned into pixels by CcatFormatter.dpToPx. A
                    // longer movement only leaves the window at its new place.
                    if (CcatFormatter.dpToPx(5.0F) >= distance) {
                        returnResult();
                        removeOverlay();
                        finish();
                    }
                } else if (eventAction == MotionEvent.ACTION_OUTSIDE) {
                    // FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE for touches beyond the
                    // window, and these end the activity just like a tap.
                    returnResult();
                    removeOverlay();
                    finish();
                }
                // Consuming every event keeps the MOVE and UP events of the gesture coming to this
                // view.
                return true;
            }
        });

        // Position the view once its height is known
        final ViewTreeObserver vto = toastView.getViewTreeObserver();
        // The stored percentage can only become pixels once the height is known: percentY 80 with
        // screenHeight 1800 and viewHeight 200 gives dragY (1600 * 0.8) = 1280.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public final void onGlobalLayout() {
                viewHeight = toastView.getHeight();
                dragY = (int)((screenHeight - viewHeight) * (percentY / 100));
                final WindowManager.LayoutParams lp = (WindowManager.LayoutParams) toastView.getLayoutParams();
                lp.x = 0;
                lp.y = dragY;
                toastView.setLayoutParams(lp);

                // Apply the new position on the UI thread
                if (windowManager != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            windowManager.updateViewLayout(toastView, lp);
                        }
                    });
                }

                // The listener removes itself so that later layouts do not reset the window while
                // it is dragged. Before JELLY_BEAN only the older method name exists.
                @SuppressWarnings("deprecation")
                ViewTreeObserver vto = toastView.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vto.removeOnGlobalLayoutListener(this);
                } else {
                    vto.removeGlobalOnLayoutListener(this);
                }
            }
        });

        // Starting offset used when the view is first added; the first layout pass replaces dragY
        // with the value derived from percentY.
        dragX = 0;
        dragY = 200;
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // 80 percent is used when the caller passes no position.
            percentY = intent.getLongExtra("position", 80);
        } else {
            // In case this activity is killed by system
            percentY = savedInstanceState.getLong("percentY");
        }
        // Bound to the looper of the thread running onCreate; onStart posts to it and onStop
        // removes callbacks from it.
        handler = new Handler();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored as a long, dropping the fraction, to match the getLong read in onCreate.
        outState.putLong("percentY", (long)percentY);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        final WindowManager windowManager = overlay.windowManager;
        final View toastView = overlay.view;

        // Sim test mode turns the text yellow and passes "1" as the last text argument.
        boolean isSimTestMode = Prefs.getBoolean("switch_filter_toast_sim", false);
        // A sample result fills the contact lines because no real call is being shown.
        CcatFormatter.Result contactResult = CcatFormatter.Result.SAMPLE;
        overlay.setTexts(getResources().getString(R.string.text_toast_hint2),
                         getResources().getString(R.string.text_toast_hint1),
                         getResources().getString(R.string.text_toast_hint3),
                ObdaLioApplication.getToastLabel(), isSimTestMode ? "1" : null);
        // Counters come from CcatFormatter with the argument 1; blocked and allowed calls are
        // counted separately.
        int blockedNumberCounter = CcatFormatter.countCalls(1, true);
        int allowedNumberCounter = CcatFormatter.countCalls(1, false);
        int blockedRequestCounter = CcatFormatter.countRequests(1);
        overlay.setCounters(blockedRequestCounter, blockedNumberCounter, allowedNumberCounter);
        overlay.setPrimaryInfo(contactResult.primary);
        overlay.setSecondaryInfo(contactResult.secondary);
        overlay.applySettings(ObdaLioApplication.getToastSettings());
        overlay.setTextColor(isSimTestMode ? getResources().getColor(R.color.sim_yellow) : Color.WHITE);

        addViewTask = new Runnable() {
            @Override
            public void run() {
                final WindowManager.LayoutParams windowParam = new WindowManager.LayoutParams();

                // Retry until the activity window is visible
                if (getWindow().getDecorView().getWindowVisibility() != View.VISIBLE || isFinishing()) {
                    // Retries every 250 ms while the window is not visible or the activity is
                    // finishing; this stops once onStop sets addViewTask to null.
                    log.warn("Retry add view");
                    if (addViewTask != null) {
                        handler.postDelayed(DragToastActivity.this.addViewTask, 250);
                    }
                    return;
                }

                windowParam.height = WindowManager.LayoutParams.WRAP_CONTENT;
                windowParam.width = screenWidth;
                windowParam.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                  | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                                  | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                windowParam.format = PixelFormat.TRANSLUCENT;
                // From Android M on, TYPE_TOAST is used without the draw-over-apps permission and
                // TYPE_PHONE with it; older versions always use TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(ObdaLioApplication.getAppContext())) {
                        windowParam.type = WindowManager.LayoutParams.TYPE_TOAST;
                    } else {
                        windowParam.type = WindowManager.LayoutParams.TYPE_PHONE;
                    }
                } else {
                    windowParam.type=WindowManager.LayoutParams.TYPE_PHONE;
                }
                windowParam.windowAnimations = overlay.getAnimationStyle();
                // Top-left gravity makes x and y absolute pixel offsets, the same space in which
                // dragY is computed.
                windowParam.gravity = Gravity.TOP | Gravity.LEFT;
                windowParam.x = dragX;
                windowParam.y = dragY;

                if (windowManager != null) windowManager.addView(toastView, windowParam);
                // Clearing the field marks the view as added, so onStop finds no callback to
                // remove.
                addViewTask = null;
            }
        };
        if (addViewTask != null) handler.post(addViewTask);
    }

    @Override
    public void onStop() {
        // Removing the overlay first keeps the window from outliving the activity; cancelling the
        // task keeps a queued retry from adding it back.
        removeOverlay();
        if (addViewTask != null) {
            handler.removeCallbacks(addViewTask);
            addViewTask = null;
        }
        super.onStop();
    }
}
