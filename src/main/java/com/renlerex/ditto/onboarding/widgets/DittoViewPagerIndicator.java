/*
 * Sizes and draws the dots from the adapter's page count, which getPageCount reads on every
 * measure and draw. setViewPager registers the view on the pager and asks for a new measure as
 * well as a redraw. onDraw reads the pager's current item to pick each dot's paint. Only a page
 * selection repaints, so the highlight moves when a page is selected, not while it is being
 * dragged. The three pager callbacks are forwarded to the one optional listener.
 */
package com.renlerex.ditto.onboarding.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.renlerex.ditto.R;

/**
 * A row of dots, one per page of the pager, with the current page's dot highlighted. It listens
 * to the pager itself and passes every page change on to the listener set on it.
 */
public class DittoViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * Dot radius and the gap between dots, in dp.
     */
    private static final float DOT_RADIUS = 4f;
    private static final float DOT_GAP = 8f;

    /**
     * Display density; multiplies the dp constants into pixels, e.g. 4 dp at density 2 is 8 px.
     */
    private final float mScaleFactor;
    private final Paint mCurrentPaint;
    private final Paint mOtherPaint;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;

    public DittoViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleFactor = getResources().getDisplayMetrics().density;
        mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCurrentPaint.setColor(ContextCompat.getColor(context, R.color.dot_color));
        mOtherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOtherPaint.setColor(ContextCompat.getColor(context, R.color.light_grey));
    }

    /**
     * The pager's adapter must be set before this is called, since the dot count is read from it.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // The measured width depends on the page count, so a new pager needs a new measure, not
        // just a redraw.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private int getPageCount() {
        // No pager or no adapter counts as zero pages, which measures to padding only and draws
        // nothing.
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Three pages at density 2 give (3*8 + 2*8) * 2 = 80 px plus horizontal padding; the gap
        // count is clamped at zero so an empty pager does not give a negative width.
        int width = (int) ((count * 2 * DOT_RADIUS + Math.max(count - 1, 0) * DOT_GAP) * mScaleFactor)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * DOT_RADIUS * mScaleFactor) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an EXACTLY spec, or an AT_MOST spec smaller than this size, win over
        // it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * The dots are centred in the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float radius = DOT_RADIUS * mScaleFactor;
        // Distance between dot centres: one diameter plus one gap.
        float step = (2 * DOT_RADIUS + DOT_GAP) * mScaleFactor;
        float rowWidth = count * 2 * radius + (count - 1) * DOT_GAP * mScaleFactor;
        // Centre of the first dot. With three pages at density 2 in an 80 px wide view, radius is
        // 8, step 32 and rowWidth 80, so the dots sit at x = 8, 40 and 72.
        float x = (getWidth() - rowWidth) / 2 + radius;
        float y = getHeight() / 2f;
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * step, y, radius, i == current ? mCurrentPaint : mOtherPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Repaints so onDraw picks up the pager's new current item.
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
