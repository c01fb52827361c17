/*
 * Drives a bottom sheet that sits in its own WindowManager window. Touches on the sheet view
 * become horizontal or vertical drags, and a release ends in an animated dismiss, hide or snap
 * back. The sheet has three rest states (2 fully shown, 1 title only, 4 hidden), and getRestY maps
 * each to a window y once onGlobalLayout has measured the root view. During a gesture the view
 * moves by translation, while applyLayout moves the window itself; slideIfBeyond pairs an early
 * window move with a translation of the same size. The touch, drag and animation paths share
 * state, mCurrentY and the lock fields, and animateTo requests made before the first layout are
 * held and replayed afterwards.
 */
package com.obdalio.common.widget;

import android.util.DisplayMetrics;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.obdalio.headuckblocker.dev.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import tasks.RestorePositionTask;

public final class SwipeDismissListener implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Starts hidden (state 4) with no measured size; mViewHeight stays -1 until onGlobalLayout
     * runs, so the listener must also be registered on the view's tree observer before any
     * getRestY-based call. The minimum swipe distance is three touch slops, so a slop of 24 px
     * gives 72 px.
     */
    public SwipeDismissListener(WindowManager windowManager, View view, SwipeCallback swipeCallback) {
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        mTouchSlop = configuration.getScaledTouchSlop();

        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        float density = metrics.density;
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        mMinSwipeDistance = configuration.getScaledTouchSlop() * 3;
        mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mView = view;
        mToken = null;
        mCallback = swipeCallback;
        mTitleHeight = view.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_title_height);
        state = 4;
        mWindowManager = windowManager;
    }

    public static final logging.Logger LOG = logging.LoggerFactory.getLogger("SwipeDismissListener");
    /**
     * Bit set of the directions a drag may start in, filled by onDown from the state and read by
     * handleMove.
     */
    public int allowedDirections;

    public boolean dragging;
    /**
     * 1 for horizontal and 2 for vertical, fixed by handleMove once a drag starts.
     */
    public int dragAxis;
    public long mAnimationTime;
    public float mDimAmount = 0.0F;
    /**
     * Clamp range for drag positions, set by updateBounds to the rest y of state 2 and state 4 and
     * only applied while mLimitsEnabled is set.
     */
    public int mMaxPos = -1;
    public int mMinPos = -1;
    public int mMinSwipeDistance;
    public int mMinFlingVelocity;
    public int mMaxFlingVelocity;
    public View mView;
    public int mViewHeight = -1;
    public int mViewWidth = -1;
    public float mDragOffsetX;

    public boolean mLimitsEnabled;

    /**
     * Set by slideIfBeyond once the window has been sent to mLockedY ahead of the view; while it
     * is set, translations are measured from mLockedY instead of the state's rest y.
     */
    public boolean mIsLocked;
    public float mLockedY;

    public boolean mPendingNotify;
    /**
     * -1 means no animateTo call is waiting for the first layout.
     */
    public int mPendingMode = -1;
    public VelocityTracker mTouchVel;
    public int mTouchSlop;
    /**
     * A negative value means no gesture is open; ACTION_DOWN starts one only then, and resetTouch
     * sets it back to -1.
     */
    public float mTouchDownX = -1.0F;
    public float mTouchDownY = -1.0F;
    /**
     * Current rest state (2, 1 or 4, as getRestY maps them); after construction it changes only
     * when an animateTo animation ends.
     */
    public int state;
    public SwipeCallback mCallback;
    public int mTitleHeight;
    public Object mToken;
    /**
     * Window y the sheet rests at or is being dragged to; it is reset to the state's rest y on
     * measuring, on release and when an animation ends.
     */
    public float mCurrentY = -1.0F;

    /**
     * Added to every rest y that getRestY returns.
     */
    public int mRestOffset;
    public DisplayMetrics mDisplayMetrics;
    public View mRootView;
    public WindowManager mWindowManager;


 
    /**
     * Applies an immediate update with no width change; SwipeAnimator calls it on every frame,
     * where useTransform chooses translation of the view over moving its window.
     */
    public static void applyPosition(WindowManager windowManager, View view, int x, int y, float alpha, boolean useTransform) {
        applyLayout(windowManager, view, x, y, alpha, useTransform, true, false, 0);
    }

    /**
     * With translateOnly set, only the view's translation and alpha change and the window is not
     * touched. With fitDisplayWidth set, the window gets the full display width and dimAmount.
     * Null layout params leave everything unchanged.
     */
    public static void applyLayout(final WindowManager windowManager, final View view, int x, final int y, final float alpha, boolean translateOnly, boolean immediate, boolean fitDisplayWidth, float dimAmount) {
        // width stays -1 unless fitDisplayWidth is set, and the width > 0 check below then leaves
        // both width and dimAmount untouched.
        final int width;
        if (fitDisplayWidth) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
        } else {
            width = -1;
        }
        if (translateOnly) {
            view.setTranslationX(x);
            view.setTranslationY(y);
            view.setAlpha(alpha);
            view.invalidate();
            return;
        }
        // The cast requires the view to be the one added to the window manager, so that its params
        // are WindowManager.LayoutParams.
        LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        final LayoutParams finalLayoutPrams;
        // A deferred update forces a new layout pass and posts the window update to the view's
        // next animation frame.
        if (!immediate) {
            view.forceLayout();
        }

        if (width > 0) {
            layoutParams.width = width;
            layoutParams.dimAmount = dimAmount;
        }
        layoutParams.y = y;
        layoutParams.x = x;
        layoutParams.alpha = alpha;

        // A window with a negative y or shifted sideways gets FLAG_LAYOUT_NO_LIMITS so it can be
        // placed partly off screen; back at x 0 and y >= 0 the flag is cleared again.
        if (y < 0 || x != 0) {
            layoutParams.flags |= LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            layoutParams.flags &= ~LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }

        finalLayoutPrams = layoutParams;
        // In both branches the same params object, changed in place above, goes to
        // updateViewLayout.
        if (immediate) {
            try {
                windowManager.updateViewLayout(view, layoutParams);
            } catch (IllegalArgumentException e) {
                // the view is not attached to the window manager
            }
        } else {
            ViewCompat.postOnAnimation(view, new Runnable() {
                public void run() {
                    try {
                        windowManager.updateViewLayout(view, finalLayoutPrams);
                    } catch (IllegalArgumentException e) {
                        // the view is not attached to the window manager
                    }
                }
            });
        }
    }

    /**
     * Animates the sheet from where it is now to the rest y of mode, optionally fading it out, and
     * commits state and mCurrentY only when the animation ends.
     */
    public final void animateTo(final int mode, final boolean notifyCallback, final boolean fade) {
        // Before onGlobalLayout has measured the height, only mode and notifyCallback are kept; the
        // fade argument is dropped and the replay passes false.
        if (this.mViewHeight == -1) {
            this.mPendingMode = mode;
            this.mPendingNotify = notifyCallback;
            return;
        }
        // If the target lies above the current y, slideIfBeyond moves the window there first;
        // otherwise the view keeps a translation equal to the gap between the current state's rest
        // y and mCurrentY.
        final int y = (int) getRestY(mode);
        if (!slideIfBeyond(y)) {
            this.setLayoutPosition(0,(int)(getRestY(this.state)-this.mCurrentY),true,false);
        }

        SwipeAnimator sAnimator = new SwipeAnimator(this.mWindowManager, this.mView);

        // The translation runs to the gap between the reference y (mLockedY when locked, else the
        // current state's rest y) and the target. Example: state 2 with height 600 hiding to -599
        // gives endY 0 - (-599) = 599.
        sAnimator.endY = this.mIsLocked ? this.mLockedY - (float) y : (int) this.getRestY(this.state) - y;
        sAnimator.endAlpha = fade ? 0.0F : 1.0F;
        sAnimator.duration = this.mAnimationTime;
        AnimatorListenerAdapter swipeHideAnimationListener = new AnimatorListenerAdapter() {
            public final void onAnimationEnd(Animator animator) {
                // When the sheet moved down to a rest y below the value mCurrentY holds at that
                // moment, without fading, the window is placed at finalY at once, the lock is
                // dropped and RestorePositionTask is posted to the next animation frame.
                int finalY = (int) getRestY(mode);
                if (!fade && finalY < mCurrentY) {
                    setLayoutPosition(0, finalY, false, true);
                    mIsLocked = false;
                    ViewCompat.postOnAnimation(mView, new RestorePositionTask(SwipeDismissListener.this));
                }
                // state and mCurrentY change only here, so a gesture that starts during the
                // animation still sees the old state.
                state = mode;
                mCurrentY = finalY;
                // The lock is cleared once the sheet has settled at the y the window was already
                // moved to.
                if (mIsLocked && mLockedY == mCurrentY) {
                    mIsLocked = false;
                }
                ViewCompat.postInvalidateOnAnimation(mView);
                // notifyCallback decides whether the sheet's callback hears about the new state.
                if (notifyCallback) {
                    if (state == 2) {
                        mCallback.onSheetShown();
                    } else if (state == 1) {
                        mCallback.onSheetDragged();
                    } else {
                        mCallback.onSheetHidden();
                    }
                }
            }
        };
        sAnimator.animator.addListener(swipeHideAnimationListener);
        sAnimator.start();
    }


    /**
     * Returns false, doing nothing, only when targetY is not greater than mCurrentY and no lock
     * already covers it. Otherwise it translates the view by the gap, posts the window move to
     * targetY for the next animation frame and records the lock; an existing lock at or above
     * targetY only has its translation reapplied. Example: state 1 with height 600 and title 80
     * rests at -520, so slideIfBeyond(0) translates by 520 and then moves the window to 0.
     */
    public final boolean slideIfBeyond(final int targetY) {
        if (!this.mIsLocked || this.mLockedY < (float) targetY) {
            if (targetY <= this.mCurrentY) {
                return false;
            }
            this.setLayoutPosition(0, targetY - (int) this.mCurrentY, true, false);
            ViewCompat.postOnAnimation(this.mView, new Runnable() {
                public final void run() {
                    setLayoutPosition(0, targetY, false, false);
                }
            });
            this.mLockedY = targetY;
            this.mIsLocked = true;
            return true;
        }
        this.setLayoutPosition(0, (int) this.mLockedY - (int) this.mCurrentY, true, false);
        return true;
    }

    /**
     * Starts a gesture by recording the raw down point and a fresh VelocityTracker, then picks the
     * allowed directions from the state: a fully shown sheet cannot be dragged up, while a
     * title-only sheet can move every way.
     */
    public final void onDown(MotionEvent motionEvent) {
        this.dragging = false;
        this.mTouchDownX = motionEvent.getRawX();
        this.mTouchDownY = motionEvent.getRawY();
        this.mTouchVel = VelocityTracker.obtain();
        this.mTouchVel.addMovement(motionEvent);
        // direction bits: 1 up, 2 down, 4 right, 8 left
        switch (this.state) {
            case 2:
                this.allowedDirections = 14;
                break;
            case 1:
                this.allowedDirections = 15;
                break;
            case 4:
                this.allowedDirections = 0;
                break;
            // Any state other than 2, 1 or 4 throws.
            default:
                throw new IllegalArgumentException("Illegal mode");
        }
    }

    /**
     * A horizontal offset becomes the x translation directly. A vertical one makes mCurrentY the
     * rest y minus the offset, clamped to [mMinPos, mMaxPos], and the view is translated by its
     * gap from the reference y. Example: in state 2 with height 600, a 100 px drag down gives
     * mCurrentY -100 and translation 100, while a 50 px drag up clamps mCurrentY to 0 and
     * translation to 0.
     */
    public final void onDrag(float dragOffset, int dragAxis) {
        if (dragAxis == 1) {
            this.mDragOffsetX = dragOffset;
            if (this.mLimitsEnabled) {
                if (!(this.mDragOffsetX > (float) this.mMaxPos)) {
                    if (this.mDragOffsetX < (float) this.mMinPos) {
                        this.mDragOffsetX = (float) this.mMinPos;
                    }
                } else {
                    this.mDragOffsetX = (float) this.mMaxPos;
                }
            }
            this.setLayoutPosition((int) this.mDragOffsetX, 0, true, false);
        } else {
            this.mCurrentY = this.getRestY(this.state) - dragOffset;
            if (this.mLimitsEnabled) {
                if (!(this.mCurrentY > (float) this.mMaxPos)) {
                    if (this.mCurrentY < (float) this.mMinPos) {
                        this.mCurrentY = (float) this.mMinPos;
                    }
                } else {
                    this.mCurrentY = (float) this.mMaxPos;
                }
            }
            this.setLayoutPosition(0, (int) ((this.mIsLocked ? this.mLockedY : this.getRestY(this.state)) - this.mCurrentY), true, false);
        }
        ViewCompat.postInvalidateOnAnimation(this.mView);
    }

    /**
     * The translate flag picks a translation of mView; otherwise the root view's window is moved.
     */
    public final void setLayoutPosition(int x, int y, boolean translate, boolean immediate) {
        if (translate) {
            applyLayout(mWindowManager, this.mView, x, y, 1.0F, true, immediate, false, 0.0F);
            return;
        }
        // A window move needs the cached top view, because that view holds the window's layout
        // params.
        this.findRootView();
        applyLayout(mWindowManager,this.mRootView, x, y, 1.0F, false, immediate, false, 0.0F);
    }

    /**
     * Returns true only for moves that belong to an active drag, so every other touch still
     * reaches the view's own handling.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean dragCompleted = false;
        // The tracker gets a copy of each event, and the copy is recycled right after.
        MotionEvent ev = MotionEvent.obtain(motionEvent);
        if (mTouchVel != null) {
            mTouchVel.addMovement(ev);
        }
        ev.recycle();


        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down is ignored while hidden (state 4) or while an earlier gesture is still
                // open.
                if ((state == 1 || state == 2) && mTouchDownX < 0) {
                    onDown(motionEvent);
                }
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                return false;
            case MotionEvent.ACTION_MOVE:
            {
                if ((state == 1 || state == 2) && mTouchDownX >= 0) {
                    float dragOffset = handleMove(motionEvent);
                    if (this.dragging) {
                        this.onDrag(dragOffset, this.dragAxis);
                        return true;
                    }
                }
                return false;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mTouchVel != null && mTouchDownX >= 0) {
                    float dragOffset;
                    float yVelocity;
                    float xVelocity;
                    // A horizontal release dismisses when the drag passed half the width (more
                    // than 540 px on a 1080 px display), or on a fling that is within the system
                    // velocity range, mostly horizontal, longer than mMinSwipeDistance and in the
                    // same direction as the drag.
                    if (this.dragging && this.dragAxis == 1) {
                        dragOffset = motionEvent.getRawX() - mTouchDownX;
                        mTouchVel.computeCurrentVelocity(1000);
                        xVelocity = Math.abs(mTouchVel.getXVelocity());
                        yVelocity = Math.abs(mTouchVel.getYVelocity());
                        boolean dismissRight = false;
                        if (Math.abs(dragOffset) > (float) (this.mViewWidth / 2)) {   // bigger than half view width then dismiss
                            dragCompleted = true;
                            dismissRight = dragOffset > 0.0F;
                        } else if ((float) mMinFlingVelocity <= xVelocity && xVelocity <= (float) mMaxFlingVelocity
                                && yVelocity < xVelocity) {
                            if (Math.abs(dragOffset) > (float) mMinSwipeDistance) {
                                dismissRight = this.mTouchVel.getXVelocity() > 0.0F;
                                if (dismissRight && dragOffset > 0.0F) {
                                    dragCompleted = true;
                                } else if (dismissRight || dragOffset >= 0.0F) {
                                    dragCompleted = false;
                                } else {
                                    dragCompleted = true;
                                }
                            }
                        }
                        // A dismiss slides the view a full width off to one side and fades it
                        // before calling onSheetHidden; otherwise the view slides back to x 0 at
                        // full alpha with no callback.
                        if (dragCompleted) {
                            SwipeAnimator sAnimator = new SwipeAnimator(this.mWindowManager, this.mView);
                            sAnimator.endX = dismissRight ? this.mViewWidth : -this.mViewWidth;
                            sAnimator.endAlpha = 0.0F;
                            sAnimator.duration = this.mAnimationTime;

                            AnimatorListenerAdapter swipeAnimatorListener = new AnimatorListenerAdapter() {
                                @Override
                                public final void onAnimationEnd(Animator animation) {
                                    mCallback.onSheetHidden();
                                }
                            };
                            sAnimator.animator.addListener(swipeAnimatorListener);
                            sAnimator.start();

                        } else {
                            SwipeAnimator swipeAnimator = new SwipeAnimator(this.mWindowManager, this.mView);
                            swipeAnimator.endX = 0.0F;
                            swipeAnimator.endAlpha = 1.0F;
                            swipeAnimator.duration = this.mAnimationTime;
                            swipeAnimator.start();
                        }
                    } else if (this.dragging && this.dragAxis == 2) {
                        dragOffset = motionEvent.getRawY() - mTouchDownY;
                        mTouchVel.computeCurrentVelocity(1000);
                        xVelocity = Math.abs(mTouchVel.getXVelocity());
                        yVelocity = Math.abs(mTouchVel.getYVelocity());
                        boolean foundDest;
                        // In the title-only state any downward release hides the sheet; when fully
                        // shown, it hides after more than half the height or after a downward,
                        // mostly vertical fling past mMinSwipeDistance.
                        if (state == 1) {
                            foundDest = dragOffset > 0.0F;
                        } else if (state == 2) {
                            foundDest = dragOffset > (float) (this.mViewHeight / 2)
                                    || (float) mMinFlingVelocity <= yVelocity && yVelocity <= (float) mMaxFlingVelocity
                                    && yVelocity > xVelocity && Math.abs(dragOffset) > (float) mMinSwipeDistance
                                    && mTouchVel.getYVelocity() > 0.0F;
                        } else {
                            foundDest = false;
                        }
                        if(foundDest) {
                            animateTo(4, true, true);
                        } else {
                            // Every other vertical release settles fully shown, and the callback
                            // hears of it only when the state changes from 1.
                            animateTo(2, state != 2, false);
                        }
                    }
                    // resetTouch runs after the animation has started, and animateTo has already
                    // read mCurrentY and the lock by then.
                    resetTouch();
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Decides once per gesture whether a drag has begun and on which axis, then returns the raw
     * offset on that axis, or 0 while no drag has begun.
     */
    public final float handleMove(MotionEvent motionEvent) {
        float deltaX = motionEvent.getRawX() - mTouchDownX;
        float deltaY = motionEvent.getRawY() - mTouchDownY;
        if (!this.dragging) {
            // Movement in a vertical direction that is not allowed counts as zero, so it can
            // neither start a vertical drag nor outweigh horizontal movement.
            if (((this.allowedDirections & 2) == 0 ? deltaY > 0.0F : (this.allowedDirections & 1) == 0 ? deltaY < 0.0F : false)) {
                deltaY = 0.0F;
            }
            if (Math.abs(deltaX) > Math.abs(deltaY) && (deltaX > (float) mTouchSlop && (allowedDirections & 4) != 0 || deltaX < (float) (-mTouchSlop) && (allowedDirections & 8) != 0)) {
                this.dragging = true;
                this.dragAxis = 1;
            }
            // The vertical check runs second, so it wins when both axes pass.
            if (deltaY > (float) mTouchSlop && (allowedDirections & 2) != 0 || deltaY < (float) (-mTouchSlop) && (allowedDirections & 1) != 0) {
                this.dragging = true;
                this.dragAxis = 2;
            }
            if (this.dragging) {
                // Once dragging, the parent is asked not to intercept the rest of the gesture.
                mView.getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        if (this.dragging) {
            if (this.dragAxis == 1) {
                // Bounds are refreshed on every move; in state 1 this also keeps the window slid
                // up through slideIfBeyond.
                this.updateBounds(this.state, 1);
                return deltaX;
            }
            this.updateBounds(this.state, 2);
            return deltaY;
        }
        return 0.0F;
    }

    /**
     * Ends a gesture; setting mTouchDownX back to -1 lets the next ACTION_DOWN begin a new one.
     */
    public final void resetTouch() {
        this.dragging = false;
        if (mTouchVel != null) {
            mTouchVel.recycle();
            mTouchVel = null;
        }
        this.mDragOffsetX = 0.0F;
        this.mCurrentY = getRestY(this.state);
        mTouchDownX = -1.0F;
        this.mLimitsEnabled = false;
    }

    public final void findRootView() {
        // The found root view is cached.

        if (this.mRootView != null) {
            return;
        }
        ViewParent parent = this.mView.getParent();
        // Walks up while the parents are Views, so mRootView ends at the topmost View ancestor, or
        // at mView itself when it has no parent.
        for (this.mRootView = this.mView; parent != null && parent instanceof View; parent = parent.getParent()) {
            this.mRootView = (View) parent;
        }
    }

    /**
     * Example with height 600, title 80 and mRestOffset 0: state 2 gives 0, state 1 gives -520 and
     * state 4 gives -599, one pixel short of the full height.
     */
    public final float getRestY(int mode) {
        if (this.mViewHeight == -1) {
            throw new IllegalStateException("Cannot call getRestY before onGlobalLayout");
        }
        // mode 2: fully shown, 1: only the title shows, 4: hidden
        int restOffset;
        switch (mode) {
            case 2:
                restOffset = 0;
                break;
            case 1:
                restOffset = -(this.mViewHeight - this.mTitleHeight);
                break;
            case 4:
                restOffset = -(this.mViewHeight - 1);
                break;
            default:
                throw new IllegalArgumentException("Illegal mode");
        }
        return (float) (restOffset + this.mRestOffset);
    }

    /**
     * Horizontal drags get no clamp. In both states vertical drags are clamped between the hidden
     * and the fully shown rest y, and in state 1 the window is also moved up to the fully shown y.
     * Any other mode throws, so this must not run while the sheet is hidden.
     */
    public final void updateBounds(int mode, int axis) {
        switch (mode) {
            case 2:
                if (axis == 1) {
                    mLimitsEnabled = false;
                    break;
                }
                this.mLimitsEnabled = true;
                this.mMaxPos = (int) this.getRestY(2);
                this.mMinPos = (int) this.getRestY(4);
                break;
            case 1:
                if (axis == 1) {
                    this.mLimitsEnabled = false;
                    break;
                }
                this.mLimitsEnabled = true;
                this.mMaxPos = (int) this.getRestY(2);
                this.mMinPos = (int) this.getRestY(4);
                this.slideIfBeyond(this.mMaxPos);
                break;
            default:
                throw new IllegalArgumentException("Illegal mode");
        }
    }

    @Override
    public final void onGlobalLayout() {
        boolean needsLayout;
        this.findRootView();
        if (this.mViewHeight <= 0) {
            int height = this.mRootView.getHeight();
            if (height > 0) {
                this.mViewHeight = height;
                this.mCurrentY = this.getRestY(this.state);
                needsLayout = true;
            } else {
                // not laid out yet
                return;
            }
        } else {
            needsLayout = false;
        }
        if (this.mDisplayMetrics == null) {
            this.mDisplayMetrics = new DisplayMetrics();
        }
        this.mWindowManager.getDefaultDisplay().getMetrics(this.mDisplayMetrics);
        if (this.mViewWidth != this.mDisplayMetrics.widthPixels) {
            int height = this.mDisplayMetrics.heightPixels;
            this.mViewWidth = this.mDisplayMetrics.widthPixels;
            needsLayout = true;
        }

        if(needsLayout) {
            // The window goes to the current state's rest y with the display's full width and
            // mDimAmount.
            applyLayout(mWindowManager, this.mRootView, 0, (int) this.mCurrentY, 1.0F, false, false, true, this.mDimAmount);

            ViewParent parent = this.mView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).setLayoutTransition(null);
                if (parent != this.mRootView) {
                    ((ViewGroup) this.mRootView).setLayoutTransition(null);
                }
            }
        }

        this.mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The replay is posted, so it runs after this layout callback has returned.
        this.mView.post(new Runnable() {
            @Override
            public final void run() {
                if (mPendingMode != -1) {
                    animateTo(mPendingMode, mPendingNotify, false);
                    mPendingMode = -1;
                }
            }
        });
    }

    /**
     * Receives sheet state changes: animateTo reports the state it ends in when asked to notify,
     * and a horizontal dismiss reports onSheetHidden.
     */
    public interface SwipeCallback {
        void onSheetHidden();
        void onSheetShown();
        /** The sheet came to rest showing only its title. */
        void onSheetDragged();
    }

    /**
     * Animates one view from its current translation and alpha to the end values by running an int
     * from 0 to 100 and blending linearly; callers set the end fields and duration before calling
     * start.
     */
    public static final class SwipeAnimator {
        public View view;
        public View hiddenView = null;
        public float startY;
        public float startX;
        public float startAlpha;
        public float endY;
        public float endX;
        public float endAlpha;
        public long duration;
        public ValueAnimator animator;
        public WindowManager windowManager;
        public boolean useMainView = false;

        /**
         * End values begin equal to the start values, so any property a caller leaves alone does
         * not move; the duration defaults to the platform short animation time.
         */
        public SwipeAnimator(final WindowManager windowManager, final View mainView) {
            this.windowManager = windowManager;
            this.view = mainView;
            this.animator = ValueAnimator.ofInt(0, 100);
            useMainView = true;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            this.startY = mainView.getTranslationY();
            this.startX = mainView.getTranslationX();
            this.startAlpha = mainView.getAlpha();
            this.endY = this.startY;
            this.endX = this.startX;
            this.endAlpha = this.startAlpha;

            this.duration = mainView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        }


        public final void start() {
            this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public final void onAnimationUpdate(ValueAnimator animator) {
                    int value = (Integer) animator.getAnimatedValue();
                    // Example: start y 100 and end y 599 at value 50 give (100*50 + 599*50)/100 =
                    // 349; the sum is cast to int before the integer division, so fractions are
                    // dropped.
                    float alpha = (startAlpha * (float) (100 - value) + endAlpha * (float) (value)) / 100.0F;
                    int finalX = (int) (startX * (float) (100 - value) + SwipeAnimator.this.endX * (float) (value)) / 100;
                    int finalY = (int) (startY * (float) (100 - value) + SwipeAnimator.this.endY * (float) (value)) / 100;
                    // With useMainView, each frame sets translation and alpha on view; otherwise
                    // hiddenView's window is moved.
                    applyPosition(SwipeAnimator.this.windowManager,
                    SwipeAnimator.this.useMainView ? SwipeAnimator.this.view : SwipeAnimator.this.hiddenView,
                    finalX, finalY, alpha, SwipeAnimator.this.useMainView);
                }
            });

            this.animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animator) {
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });

            this.animator.setDuration(this.duration);
            // A hardware layer is used while the animation runs and released when it ends.
            this.view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            this.animator.start();
        }
    }

}
