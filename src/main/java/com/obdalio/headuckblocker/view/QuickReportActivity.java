/*
 * Shows a floating bottom sheet for reporting one phone number, which comes from the launch
 * extras, over other apps and over the lock screen. The field mode follows the sheet: INIT until
 * the first onStart moves it to HALF, NORMAL once the sheet is fully shown, and FULL once the
 * sheet is hidden or is hiding, after which the activity finishes. A countdown, started by
 * onResume or by a drag of the sheet, hides the sheet when it runs out, unless a touch on the
 * title bar stops it first. Sending takes the record from the hosted SubmitFragment, stamps it
 * with the number and a time, and hands the records built from it to a ReportCallback attached to
 * an undo snackbar. mode, countEnded and the fragment survive recreation through the saved state.
 */
package com.obdalio.headuckblocker.view;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDelegate;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalio.common.widget.CircularProgressDrawable;
import com.obdalio.headuckblocker.BottomSheetLayout;
import com.obdalio.headuckblocker.CircularProgressView;
import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;

import anim.AnimatedDrawables;

import logging.Logger;
import logging.LoggerFactory;

import app.core.Record;

import com.obdalio.headuckblocker.BaseActivity;
import ui.ReportCallback;
import ui.SubmitFragment;

import util.ReportHelper;

public class QuickReportActivity extends BaseActivity {
    public static final Logger logger = LoggerFactory.getLogger("QRActivity");

    /**
     * Computed once in the static block; together with M checks it decides whether the send icon
     * is animated.
     */
    public static final boolean isLollipop;

    static {
        // Runs when the class is first loaded, before any instance inflates its layout, so
        // AppCompat can load vector drawables from resources on releases without native support.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Added in onCreate on a fresh start or fetched from the saved state, and saved again in
     * onSaveInstanceState; the send button instead looks up whatever fragment is currently in the
     * container.
     */
    public SubmitFragment submitFragment;

    public View contentView;

    public BottomSheetLayout bottomSheet;

    /**
     * Held only from onResume to onPause, and only while keyguardRestricted; onPause re-enables
     * the keyguard and drops the reference.
     */
    public KeyguardManager.KeyguardLock keyguardLock = null;

    public CircularProgressView countdownView;

    public View titleBarButton;

    public View titleBar;

    public ImageView sendImage;

    /**
     * While true, onResume does not start the countdown; the sheet animations started here set it,
     * and the sheet callbacks clear it.
     */
    public boolean countdownSuppressed = false;

    /**
     * True only when the device was locked at creation on Lollipop or earlier; the window then
     * blocks outside touches, dims the background completely and disables the keyguard while
     * resumed.
     */
    public boolean keyguardRestricted = false;

    /**
     * Required: onCreate finishes at once when the extra is missing.
     */
    public String phoneNumber = null;

    /**
     * Optional launch time for the report; when null, the send time is written as the record's ts
     * instead.
     */
    public String timestamp = null;

    /**
     * Once true, no code path here starts the countdown again. It is set when the countdown
     * finishes or when a title-bar touch stops it, and it is kept across recreation.
     */
    public boolean countEnded = false;

    /**
     * Values of mode; see the mode field for when each is set. The sheet's animateTo and
     * setInitMode calls below pass plain integers alongside these.
     */
    private static final int MODE_HALF = 1;

    private static final int MODE_NORMAL = 2;

    private static final int MODE_INIT = 3;

    private static final int MODE_FULL = 4;

    /**
     * Restored in onCreate from the saved state; a restored FULL makes the new instance finish
     * straight away.
     */
    public int mode = MODE_INIT;

    @Override
    public final int getThemeResId(int mode) {
        if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
            return R.style.FloatingWindowTheme_Dark;
        }
        return R.style.FloatingWindowTheme;
    }

    @Override
    public final void onBackPressed() {
        // Back neither calls super nor finishes: it marks FULL and animates the sheet away, and
        // finishing is left to the sheet's onHidden callback. Presses while already FULL do
        // nothing.
        if (mode != MODE_FULL) {
            mode = MODE_FULL;
            bottomSheet.controller.animateTo(4, true, true);
            // Stops onResume from starting the countdown while the sheet leaves.
            countdownSuppressed = true;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            phoneNumber = bundle.getString("extra_report_phone_num");
            timestamp = bundle.getString("extra_report_ts");
        }
        // Without a number there is nothing to report, so everything below assumes a non-null
        // phoneNumber.
        if (phoneNumber == null) {
            finish();
        } else {
            LayoutInflater layoutInflater = getLayoutInflater();
            contentView = layoutInflater.inflate(R.layout.fragment_bottom_sheet_dialog, null);

            // Unlike isLollipop's >= test this includes Lollipop itself; only these releases take
            // the screen-on-only path below when the device is locked.
            boolean lollipopOrEarlier = Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP;
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Overlay permission is required on M and newer. From O on, apps may use neither type,
            // and the window stays an application window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
            } else {
                // Reached before M, or on M through N once overlay permission has been granted.
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
            // Added to the theme's existing flags rather than replacing them.
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Clearing this flag keeps the window from being laid out under a see-through
                // navigation bar.
                params.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR;
            }

            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // Locked device. Lollipop and earlier replace every flag with only the two screen-on
            // flags and set keyguardRestricted, so that onResume disables the keyguard. Newer
            // releases keep their flags and add show-when-locked and dismiss-keyguard instead.
            if(km.inKeyguardRestrictedInputMode()) {
                if(lollipopOrEarlier) {
                    keyguardRestricted = true;
                    // Plain assignment, not OR: every flag set above is discarded on this path.
                    params.flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                } else {
                    keyguardRestricted = false;
                    params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
                }
            }

            // By Java precedence this is (flags & ~NOT_TOUCH_MODAL) | DIM_BEHIND, so in the
            // restricted case touches outside go to this window and the background dims. Otherwise
            // touches outside pass through to what is behind, and nothing dims.
            if (keyguardRestricted) {
                params.flags = params.flags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            } else {
                params.flags = (params.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
                        & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            }

            // Assign height and width
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;

            // The window itself gets zero alpha. dimAmount 1.0 darkens the background fully only
            // where DIM_BEHIND was set above, and 0 leaves it clear.
            params.alpha = 0;
            if (keyguardRestricted) {
                params.dimAmount = 1.0f;
            } else {
                params.dimAmount = 0;
            }

            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);

            // Pins the full-width, wrap-height window to the bottom edge, where the sheet rises
            // from.
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;

            getWindow().setAttributes(params);
            // Pans instead of resizing when the keyboard opens, so the sheet shifts up rather than
            // being squeezed.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            setContentView(contentView);

            bottomSheet = (BottomSheetLayout) findViewById(R.id.bottom_sheet_quick_report);

            // These callbacks change mode, clear countdownSuppressed and finish the activity; see
            // QuickReportSheetCallback.
            bottomSheet.setCallBack(new QuickReportSheetCallback(this));

            TextView titleText = (TextView) contentView
                    .findViewById(R.id.bottom_sheet_title);
            if (titleText != null) {
                titleText.setText(phoneNumber);
                titleText.setTypeface(ObdaLioApplication.getNumberTypeface());
            }

            titleBarButton = contentView.findViewById(R.id.bottom_sheet_titlebar_button);
            titleBarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on a half-shown sheet only expands it, so sending needs a second tap.
                    // In any other mode the tap sends.
                    if (mode == MODE_HALF) {
                        mode = MODE_NORMAL;
                        bottomSheet.controller.animateTo(2, true, false);
                        countdownSuppressed = true;
                        return;
                    }
                    // Obtain the current submit fragment
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.bottom_sheet_fragment_container);
                    if (!(fragment instanceof SubmitFragment)) {
                        return; // Safety check
                    }
                    SubmitFragment submitFragment = (SubmitFragment) fragment;
                    Record visibleRecord = submitFragment.getRecord();
                    // Safety check
                    if (visibleRecord != null) {
                        // Disable the button for now
                        view.setEnabled(false);
                        // The number from the launch extras is always written into the record
                        // before it is built.
                        visibleRecord.buffer.put("pn", phoneNumber, true);
                        String reportTsString;
                        // reportTsString is always the send time. It goes to the builders and the
                        // callback even when the record's ts keeps the launch timestamp: with a
                        // launch ts of, say, "1000", the record gets "1000" while reportTsString
                        // holds the current milliseconds.
                        reportTsString = String.valueOf(System.currentTimeMillis());
                        if (timestamp != null) {
                            visibleRecord.buffer.put("ts", timestamp, true);
                        } else {
                            visibleRecord.buffer.put("ts", reportTsString, true);
                        }
                        Record reportRecord = ReportHelper.buildRecord(visibleRecord, reportTsString);
                        Record categoryRecord = null;
                        // A category record is built only for a category that isValidCategory
                        // accepts; otherwise null is passed on. Unlike the full report form, there
                        // is no autoJunk setting here.
                        if (SubmitFragment.isValidCategory(
                                visibleRecord.buffer.getString("cat"))) {
                            categoryRecord = ReportHelper.buildCategoryRecord(visibleRecord,
                                    reportTsString);
                        }
                        Snackbar snackbar = Snackbar.make(contentView, R.string.text_snack_report, Snackbar.LENGTH_LONG);
                        // The action needs a listener for its button to show; what undo does is up
                        // to the callback added next.
                        snackbar.setAction(R.string.text_snack_undo, new NoOpClickListener());
                        // Gets the disabled button, the send time and both records, where the
                        // category record may be null.
                        snackbar.addCallback(new ReportCallback(QuickReportActivity.this, view,
                                reportTsString, reportRecord, categoryRecord));

                        snackbar.show();
                    }
                }
            });

            // The first touch on the title bar or its button stops a running countdown for good:
            // it saves the progress, sets countEnded and hides the view. Both listeners then
            // remove themselves, so this runs at most once, and returning false lets the touch go
            // on to the click handler.
            View.OnTouchListener disableTimer = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    CircularProgressDrawable progressDrawable = countdownView.countdownDrawable;
                    if (progressDrawable.running) {
                        progressDrawable.stop();
                        countdownView.paused = true;
                        countdownView.savedProgress = countdownView.countdownDrawable.getProgress();
                        countEnded = true;
                        countdownView.setVisibility(View.INVISIBLE);
                    }
                    titleBar.setOnTouchListener(null);
                    titleBarButton.setOnTouchListener(null);
                    return false;
                }
            };

            // Must be assigned before the listeners are attached below; disableTimer reads the
            // field only when a touch arrives.
            titleBar = contentView.findViewById(R.id.bottom_sheet_titlebar);

            FragmentTransaction mFragmentTransaction;
            // A fresh start adds a new compact SubmitFragment. After recreation the fragment
            // manager has already restored it, so it is only fetched here, together with
            // countEnded and mode.
            if (savedInstanceState == null) {
                Bundle submitBundle = new Bundle();
                submitBundle.putString("arg_report_phone_num", phoneNumber);
                submitBundle.putBoolean("arg_compact", true);
                submitFragment = new SubmitFragment();
                submitFragment.setArguments(submitBundle);

                mFragmentTransaction = getSupportFragmentManager().beginTransaction();
                mFragmentTransaction.add(R.id.bottom_sheet_fragment_container,
                        submitFragment, null);
                mFragmentTransaction.commit();
            } else {
                submitFragment = (SubmitFragment) getSupportFragmentManager().getFragment(savedInstanceState,
                        "submitFragment");
                countEnded = savedInstanceState.getBoolean("countEnded");
                mode = savedInstanceState.getInt("mode");

            }

            // A sheet that was hidden or hiding when the state was saved is not shown again; the
            // window closes without a transition.
            if (mode == MODE_FULL) {
                finish();
                overridePendingTransition(0, 0);
            }

            countdownView = (CircularProgressView) contentView.findViewById(
                    R.id.circular_countdown);
            // Sets up the countdown without starting it; onResume or onDragged starts it later.
            if (!countEnded) {
                countdownView.setVisibility(View.VISIBLE);
                // The duration value is passed as is to CircularProgressView.
                countdownView.setCountdownDuration(5000L);
                countdownView.setCountDownCallback(new ProgressCallback());
                titleBarButton.setOnTouchListener(disableTimer);
                titleBar.setOnTouchListener(disableTimer);
            } else {
                // An ended countdown stays hidden, and no touch listener is needed to stop it.
                countdownView.setVisibility(View.INVISIBLE);
                titleBarButton.setOnTouchListener(null);
                titleBar.setOnTouchListener(null);
            }

            sendImage = ((ImageView) contentView.findViewById(R.id.image_quick_send));
            if (sendImage != null) {
                // On M and above the animated icon is set here for INIT and HALF, and onStart or
                // onShown plays it; the isLollipop test is implied by the M test. Other modes get
                // quicksend1.
                if (mode == MODE_INIT || mode == MODE_HALF) {
                    if (isLollipop &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        AnimatedVectorDrawable drawableAnimated
                                = (AnimatedVectorDrawable) getDrawable(R.drawable.quicksend_animated);

                        sendImage.setImageDrawable(drawableAnimated);
                    } else {
                        sendImage.setImageResource(R.drawable.quicksend);
                    }
                } else {
                    sendImage.setImageResource(R.drawable.quicksend1);
                }
            }

            // Restores the sheet's resting position after recreation; INIT and FULL set nothing.
            switch (mode) {
                case MODE_HALF:
                    bottomSheet.setInitMode(1);
                    break;
                case MODE_NORMAL:
                    bottomSheet.setInitMode(2);
                    break;
            }

            // Matches the full window dim set for the locked-device case.
            if (keyguardRestricted) {
                bottomSheet.setDimAmount(1.0f);
            }

            // Unused code to get parent views
            ViewParent parent = contentView.getParent();
            while (parent != null && parent instanceof View) {
                View parentView = (View) parent;
                parent = parent.getParent();
            }
        }

    }

    @Override
    public final void onPause() {
        // Pauses a running countdown and saves its progress, but leaves countEnded false, so
        // onResume may start it again.
        if (!countEnded) {
            CircularProgressDrawable progressDrawable = countdownView.countdownDrawable;
            if (progressDrawable.running) {
                progressDrawable.stop();
                countdownView.paused = true;
                countdownView.savedProgress = countdownView.countdownDrawable.getProgress();
            }
        }
        // The keyguard is disabled only while this window is in front; leaving restores it.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
        super.onPause();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The first start moves the sheet toward the half state and plays the animated icon, if
        // one was set in onCreate. Mode becomes HALF, and countdownSuppressed keeps the onResume
        // that follows from starting the countdown. A later start while HALF only replays the
        // icon.
        if (mode == MODE_INIT) {
            bottomSheet.controller.animateTo(1, true, false);
            if (isLollipop) {
                Drawable drawable = sendImage.getDrawable();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && drawable instanceof AnimatedVectorDrawable) {
                    AnimatedDrawables.restart((AnimatedVectorDrawable) drawable);
                }
            }
            mode = MODE_HALF;
            countdownSuppressed = true;
        } else if (mode == MODE_HALF) {
            if (isLollipop) {
                Drawable drawable = sendImage.getDrawable();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && drawable instanceof AnimatedVectorDrawable) {
                    AnimatedDrawables.restart((AnimatedVectorDrawable) drawable);
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Starts only when no sheet animation has suppressed it and the countdown has not ended.
        if (!countdownSuppressed && !countEnded) {
            countdownView.start();
        }
        if (keyguardRestricted) {
            KeyguardManager keyguardManager =
                    (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // A new lock is taken on each resume and released in onPause.
            keyguardLock = keyguardManager.newKeyguardLock("Tag");
            keyguardLock.disableKeyguard();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("countEnded", countEnded);
        outState.putInt("mode", mode);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.putFragment(outState, "submitFragment", submitFragment);
        super.onSaveInstanceState(outState);
    }

    /**
     * Hears where the sheet came to rest: fully shown plays the send icon, title-only starts the
     * countdown unless it has ended, hidden closes the window.
     */
    public static final class QuickReportSheetCallback implements BottomSheetLayout.Callback {
        /**
         * All three handlers write the activity's fields directly.
         */
        public final QuickReportActivity activity;

        public QuickReportSheetCallback(QuickReportActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onShown() {
            activity.mode = MODE_NORMAL;
            if (isLollipop) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    activity.sendImage.setImageDrawable(activity.getDrawable(R.drawable.quicksend_animated));
                }
                Drawable drawable = activity.sendImage.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
            } else {
                activity.sendImage.setImageResource(R.drawable.quicksend1);
            }
            activity.countdownSuppressed = false;
        }

        @Override
        public void onDragged() {
            activity.countdownSuppressed = false;
            if (!activity.countEnded) {
                activity.countdownView.start();
            }
        }

        @Override
        public void onHidden() {
            activity.mode = MODE_FULL;
            activity.finish();
            activity.overridePendingTransition(0, 0);
            activity.countdownSuppressed = false;
        }
    }

    /**
     * A countdown that ran out hides the sheet, once.
     */
    public final class ProgressCallback implements CircularProgressView.CountDownListener {
        @Override
        public void onCountDownFinished() {
            countEnded = true;
            if (countdownView.getProgress() == 0 && mode != MODE_FULL) {
                mode = MODE_FULL;
                bottomSheet.controller.animateTo(4, true, true);
                countdownSuppressed = true;
            }
        }
    }
}
