package com.renlerex.ditto.onboarding.widgets;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.log.LogHelper;

import java.lang.reflect.Field;

/**
 * Custom View pager which enables / disable swipes and also sets fluid scrolling.
 */
public class DittoViewPager extends ViewPager {

    /**
     * Shared by both swipe detectors. It is reset on every ACTION_DOWN and compared against later
     * events.
     */
    private float initialXValue;
    private boolean mIsRightSwipeEnabled;
    private boolean mIsLeftSwipeEnabled;

    private static final String TAG = DittoViewPager.class.getSimpleName();

    public DittoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The scroller is swapped in before any scroll can start. Both directions start enabled.
        setDittoScroller();
        mIsRightSwipeEnabled = true;
        mIsLeftSwipeEnabled = true;
    }

    // Disable viewpager scroll based on the customization required.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Once movement in either direction is seen, the pager's own interception runs.
        // Interception is declined only when no movement is detected and both directions are
        // disabled.
        if(detectSwipeToRight(ev) || detectSwipeToLeft(ev)) {
            return super.onInterceptTouchEvent(ev);
        }

        // Allow viewpager to pass through if any of the action is requested.
        if(mIsRightSwipeEnabled || mIsLeftSwipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A blocked swipe returns true without reaching super, so the event is consumed and the
        // pager does not move. A lift or cancel on a blocked side still ends the pager's drag.
        boolean status = true;

        // Disable left swipe.
        if(detectSwipeToLeft(ev) && !mIsLeftSwipeEnabled) {
            return endBlockedDrag(ev, status);
        }

        // Disable Right swipe.
        if(detectSwipeToRight(ev) && !mIsRightSwipeEnabled) {
            return endBlockedDrag(ev, status);
        }

        // Exceptions from the pager's touch handling are reported to analytics and the event is
        // treated as unhandled instead of crashing.
        try {
            status = super.onTouchEvent(ev);
        } catch (Exception e) {
            Bundle params = new Bundle();
            params.putString(DittoAnalytics.ERROR, e.toString());
            DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_ERRORS, params);
            status = false;
        }

        return status;
    }

    /**
     * A drag started in an enabled direction can end with the finger past the touch-down point.
     * The pager then gets a cancel in place of the lift, so it settles back on its page instead
     * of staying partly scrolled.
     */
    private boolean endBlockedDrag(MotionEvent ev, boolean status) {
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        return status;
    }

    /**
     * Enable / disable right swipe for the ViewPager
     *
     * @param value true to enable and false to disable right swipe
     */
    public void setRightSwipeEnabled(final boolean value) {
        mIsRightSwipeEnabled = value;
    }

    /**
     * Enable / disable left swipe for the ViewPager
     *
     * @param value true to enable and false to disable left swipe
     */
    public void setLeftSwipeEnabled(final boolean value) {
        mIsLeftSwipeEnabled = value;
    }

    /**
     * Check whether right swipe is enabled for this view pager.
     *
     * @return true if swipe is enabled and false otherwise
     */
    public boolean isRightSwipeEnabled() {
        return mIsRightSwipeEnabled;
    }

    /**
     * Check whether left swipe is enabled for this view pager.
     *
     * @return true if swipe is enabled and false otherwise
     */
    public boolean isLeftSwipeEnabled() {
        return mIsLeftSwipeEnabled;
    }

    /**
     * Records the X position on touch down and reports whether the pointer has
     * since moved to a smaller X.
     */
    private boolean detectSwipeToRight(MotionEvent event) {
        boolean status = false;

        // On ACTION_DOWN the difference is zero, so neither detector reports a swipe.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = event.getX();
        }
        try {
            // "Right" here means the pointer moved to a smaller X. A touch down at 300 followed by
            // a move to 200 gives 100 > 0, which is true.
            if((initialXValue - event.getX()) > 0) {
                status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Records the X position on touch down and reports whether the pointer has
     * since moved to a larger X.
     */
    private boolean detectSwipeToLeft(MotionEvent event) {
        boolean status = false;

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = event.getX();
        }

        try {
            // A touch down at 200 followed by a move to 300 gives -100 < 0, which counts as a left
            // swipe.
            if((initialXValue - event.getX()) < 0) {
                status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Private method to set the custom scroller to make the ViewPager scroll a little more smoother
     */
    private void setDittoScroller() {
        try {
            Class<?> viewPager = ViewPager.class;
            // Reflects on ViewPager's private mScroller field. If the field is absent or
            // inaccessible, the exception is caught and the default scroller stays.
            Field scroller = viewPager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            DittoScroller dittoScroller= new DittoScroller(getContext());
            scroller.set(this, dittoScroller);
        } catch (Exception e) {
            LogHelper.logD(TAG, "Unable to set the scroller");
        }
    }

    /**
     * Custom scroller to scroll between pages of the View pager.
     */
    public static class DittoScroller extends Scroller {

        // 0.7 seconds
        private int mDuration = 700;

        public DittoScroller(Context context) {
            super(context);
        }

        public DittoScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public DittoScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        /**
         * The requested duration is ignored, so every scroll takes mDuration.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }
}
