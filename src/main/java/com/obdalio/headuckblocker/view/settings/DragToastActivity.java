/*
 * Lets the user drag a sample toast vertically to choose where it appears, expressed as a
 * percentage from 0 to 100. onCreate measures the screen and reads the starting percentage, from
 * the "position" extra or from saved state. It also installs the drag and tap handling and a
 * one-shot layout listener. onStart fills in the toast's content and posts an AddOverlayRunnable
 * to show it. onStop removes the view and cancels any add still pending. Back and dismiss both
 * return the percentage, truncated to a whole number, as the "position" result extra.
 */
package com.obdalio.headuckblocker.view.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;

import app.block.BlockDisplayUtils;
import app.block.Prefs;

import window.ViewLayoutUpdater;

import ui.CustomToast;

import logging.Logger;
import logging.LoggerFactory;

public class DragToastActivity extends Activity {
    public static final Logger logger = LoggerFactory.getLogger("DragToast");
    public CustomToast toast=null;
    public int screenHeight;
    public int screenWidth;
    public int posX;
    public int posY;
    /**
     * Set by the layout listener once the toast has been measured; until then it is 0.
     */
    public int viewHeight;
    /**
     * Percentage of the usable vertical range (screenHeight minus viewHeight); kept between 0 and
     * 100 while dragging.
     */
    public float percentY;
    public Handler handler = null;
    /**
     * Non-null while the overlay has not yet been added; AddOverlayRunnable clears it after
     * adding.
     */
    public Runnable pendingRunnable;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty);

        toast = new CustomToast(this);
        final View view=toast.toastView;
        WindowManager windowManager = toast.windowManager;

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        logger.verbose("screen height=" + screenHeight);
        logger.verbose("screen width=" + screenWidth);

        // The status bar height is subtracted so that 100% puts the toast's bottom edge at the
        // bottom of the screen. For example, a 1920 px display with a 72 px status bar gives 1848.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            Resources resources = getResources();
            int statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the resource is missing, in which case nothing is
            // subtracted.
            int statusBarHeight = statusBarHeightId>0 ? resources.getDimensionPixelSize(statusBarHeightId) : 0;
            logger.verbose("status bar height=" + statusBarHeight);
            screenHeight -= statusBarHeight;
        }

        view.setOnTouchListener(new View.OnTouchListener() {
            // These persist between events, so the values captured on ACTION_DOWN are reused by
            // every later MOVE and UP of the same gesture.
            float startOffsetX, startOffsetY;
            float touchDownX, touchDownY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_OUTSIDE) {
                    dismiss(DragToastActivity.this);
                } else if (action==MotionEvent.ACTION_UP) {
                    float downDistanceY = touchDownY - event.getRawY();
                    float downDistanceX = touchDownX - event.getRawX();
                    double downDistance = Math.sqrt(downDistanceX*downDistanceX + downDistanceY*downDistanceY);
                    // A tap that moved no more than 5dp dismisses the toast
                    BlockDisplayUtils.ensureInit();
                    // The threshold is 5 dp converted to pixels. At 480 dpi it is 480/160*5 = 15
                    // px, so a release 10 px from the press dismisses, while a 40 px drag does
                    // not.
                    if ((int) (BlockDisplayUtils.resources.getDisplayMetrics().densityDpi / 160f * 5f) >= downDistance) {
                        dismiss(DragToastActivity.this);
                    }
                } else if (action==MotionEvent.ACTION_DOWN) {
                    //Get the X and Y position of the touch on the screen
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    //Offset between the view position and the touch point
                    startOffsetX = posX - touchDownX;
                    // Keeping the offset between the view and the finger makes the toast move with
                    // the grabbed point instead of jumping to the finger.
                    startOffsetY = posY - touchDownY;
                } else if (action==MotionEvent.ACTION_MOVE) {
                    posX = (int) (event.getRawX() + startOffsetX);
                    posY = (int) (event.getRawY() + startOffsetY);

                    // With a range of 1848-248 = 1600 px, posY 400 gives 25%.
                    percentY = posY / (float)(screenHeight - viewHeight) *100f;
                    if (percentY < 0) {
                        percentY = 0;
                        // The offset is shifted by the overshoot so the toast sticks at the edge.
                        // Reversing the finger then moves it at once, with no dead zone.
                        startOffsetY = startOffsetY - posY;
                        posY = 0;
                    } else if (percentY > 100f) {
                        percentY = 100f;
                        // Same as above at the bottom edge: posY is pinned to the maximum, and the
                        // offset absorbs the excess.
                        startOffsetY = startOffsetY + (screenHeight - viewHeight) - posY;
                        posY = (screenHeight - viewHeight);
                    }

                    // The cast relies on the view already having been added by AddOverlayRunnable
                    // with WindowManager.LayoutParams.
                    WindowManager.LayoutParams lParams = (WindowManager.LayoutParams) v.getLayoutParams();
                    lParams.x = 0;
                    lParams.y = posY;
                    v.setLayoutParams(lParams);
                    if (windowManager!=null) {
                        runOnUiThread(new ViewLayoutUpdater(windowManager, v, lParams));
                    }
                }
                // Every event is consumed, so the toast's child views never receive touches.
                return true;
            }
        });

        view.getViewTreeObserver()
                .addOnGlobalLayoutListener(new GlobalLayoutListener(view, windowManager, this));

        // posY 200 is only the position used for the first add; the layout listener replaces it
        // with the value derived from percentY.
        posX = 0;
        posY = 200;
        // percentY is the "position" extra (default 80) on a fresh start, or the saved
        // whole-number percentage after recreation.
        percentY = savedInstanceState == null ? getIntent().getLongExtra("position", 80L) : savedInstanceState.getLong("percentY");
        // The handler is created here so that onStart, which always follows onCreate, and the
        // runnable's retries can post to the main thread.
        handler = new Handler();
    }

    @Override
    public final void onStart() {
        super.onStart();
        WindowManager windowManager = toast.windowManager;
        View view=toast.toastView;

        // When this preference is on, "1" is passed to setContent and the text is drawn in yellow
        // instead of white.
        boolean simFilter = Prefs.getBoolean("switch_filter_toast_sim", false);
        BlockDisplayUtils.CategoryStyle categoryStyle= BlockDisplayUtils.CategoryStyle.obdalioStyle;

        if (ObdaLioApplication.appName == null) {
            ObdaLioApplication.appName = ObdaLioApplication.context.getString(R.string.app_name);
        }
        toast.setContent(getResources().getString(R.string.text_toast_hint2),
                getResources().getString(R.string.text_toast_hint1),
                getResources().getString(R.string.text_toast_hint3),
                ObdaLioApplication.appName, simFilter ? "1" : null, null, null);

        int iconActiveBgColor = BlockDisplayUtils.getColor(1, true);
        int iconInactiveBgColor = BlockDisplayUtils.getColor(1, false);
        int iconDrawableResId = BlockDisplayUtils.getDrawableResId(1);
        toast.setReasonStyle(iconDrawableResId, iconActiveBgColor, iconInactiveBgColor);
        toast.setCategoryPrimary(categoryStyle.color);
        toast.setCategorySecondary(categoryStyle.iconRes);
        toast.textView.setTypeface(ObdaLioApplication.getTypeface());
        toast.setTextColor(simFilter ? getResources().getColor(R.color.sim_yellow) : Color.WHITE);
        // The add is posted rather than run directly because the window may not be visible yet;
        // the runnable retries until it is.
        pendingRunnable = new AddOverlayRunnable( view, windowManager, this);
        handler.post(pendingRunnable);
    }

    @Override
    public final void onStop() {
        // The view is removed only if it is attached, since the add may still be pending or
        // dismiss may already have removed it.
        if(toast.toastView.isAttachedToWindow()) {
            WindowManager windowManager = toast.windowManager;
            if (windowManager != null) {
                windowManager.removeView(toast.toastView);
            }
        }

        // Cancelling here ensures a queued add cannot attach the toast after the activity has
        // stopped.
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        super.onStop();
    }


    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        // The percentage is saved truncated, so 37.8 is stored and restored as 37.
        savedInstanceState.putLong("percentY", (long) percentY);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("position", (long) (int) percentY);
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    /**
     * Shared by the outside-touch and short-tap paths. It sets the result before finishing, and
     * removes the view so that onStop later finds it detached.
     */
    public static void dismiss(DragToastActivity activity) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("position", (long) (int) activity.percentY);
        logger.debug("saved as="+(long)activity.percentY);
        activity.setResult(RESULT_OK,returnIntent);
        if (activity.toast.toastView.isAttachedToWindow()) {
            WindowManager windowManager = activity.toast.windowManager;
            if (windowManager != null) {
                windowManager.removeView(activity.toast.toastView);
            }
        }
        activity.finish();
    }
}
