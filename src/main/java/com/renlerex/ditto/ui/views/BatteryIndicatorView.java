/*
 * Draws a square battery ring. A full background circle comes first, then a coloured arc that
 * starts at the top and sweeps clockwise in proportion to the percentage, green, yellow or red by
 * threshold. The percentage and stroke width come from XML attributes in the constructor, with
 * values above 100 wrapped by modulo. onMeasure fixes the square size and the ring bounds that
 * onDraw relies on. Subclasses use mScaleFactor, mCircleBounds and the percentage accessors.
 */
package com.renlerex.ditto.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renlerex.ditto.R;

/**
 * Display a simple battery indicator ring
 */
public class BatteryIndicatorView extends View {
    /**
     * In dp. It becomes pixels when multiplied by mScaleFactor.
     */
    private final float DEFAULT_STROKE_WIDTH = 8f;
    private final float DEFAULT_BATTERY_PERCENTAGE = 50f;

    /**
     * Display density, set in init. Subclasses read it after this constructor returns.
     */
    protected float mScaleFactor;
    /**
     * Filled in by onMeasure and empty until the first measure pass. The subclass sizes its text
     * from it.
     */
    protected RectF mCircleBounds;
    private Paint mRingPaint;
    /**
     * A value of 0 or less is shown as the unknown string by getPercentageText.
     */
    private float mPercentage;
    private float mStrokeWidth;
    private final String mUnknownString;

    /* ************************************************************************
     *                                LifeCycle
     * ***********************************************************************/
    public BatteryIndicatorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mCircleBounds = new RectF();
        mUnknownString = context.getString(R.string.unknown);

        final TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.BatteryWidgetStyleable, 0, 0);
        try {
            mPercentage = ta.getFloat(R.styleable.BatteryWidgetStyleable_batteryPercentage, DEFAULT_BATTERY_PERCENTAGE);
            // As in setPercentage, 100 stays 100 and 130 becomes 30.
            if (mPercentage > 100) {
                mPercentage %= 100;
            }
            mStrokeWidth = ta.getFloat(R.styleable.BatteryWidgetStyleable_ringStrokeWidth, DEFAULT_STROKE_WIDTH);
        } finally {
            ta.recycle();
        }
        init();
    }

    /* ************************************************************************
     *                                Internals
     * ***********************************************************************/
    private void init() {
        // Must be read before the stroke width is scaled below.
        mScaleFactor = getResources().getDisplayMetrics().density;

        // ring
        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth * mScaleFactor);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int desiredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int desiredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // The smaller of the two measured sizes keeps the view square.
        final int size = Math.min(desiredWidth, desiredHeight);

        // Insets the ring by 15% on each side to leave room for the stroke. Example: size 200
        // gives bounds 30..170 on both axes.
        final int top = (int) (0.15f * size);
        final int bottom = (int) (0.85f * size);
        final int left = (int) (0.15f * size);
        final int right = (int) (0.85f * size);
        mCircleBounds.set(left, top, right, bottom);

        setMeasuredDimension(size, size);
    }

    /* ************************************************************************
     *                                Drawing
     * ***********************************************************************/
    @Override
    protected void onDraw(final Canvas canvas) {
        // draw the ring
        mRingPaint.setColor(getResources().getColor(R.color.battery_widget_inner_ring));
        // The full background circle is drawn first so the coloured arc paints over it.
        canvas.drawArc(mCircleBounds, 0f, 360f, false, mRingPaint);

        // circle arc indicating the percent
        setRingColor();
        final float sweepAngle = computeSweepAngle();
        // On Android's canvas, 270° is the top of the circle and positive sweeps go clockwise.
        // Example: 25% gives 90°, ending at the right-hand side.
        canvas.drawArc(mCircleBounds, 270f, sweepAngle, false, mRingPaint);
    }

    protected String getPercentageText() {
        // Fractions are truncated, so 49.9 shows as "49%".
        return mPercentage > 0 ? ((int) mPercentage) + "%" : mUnknownString;
    }

    protected int getPercentage() {
        return (int) mPercentage;
    }

    /**
     * Sweep angle of the arc for the current percentage
     */
    private float computeSweepAngle() {
        // Example: 100 gives 360, a full circle, and 50 gives 180.
        return mPercentage / 100f * 360f;
    }

    /**
     * set ring color based on percentage of the ring
     */
    private void setRingColor() {
        int ringColor;
        // Above 50 is green, above 20 up to 50 is yellow, and 20 or below is red. So exactly 50 is
        // yellow, and exactly 20, as well as 0 for unknown, is red.
        if (mPercentage > 50) {
            ringColor = getResources().getColor(R.color.item_selected_indicator_green);
        } else if (mPercentage > 20) {
            ringColor = Color.YELLOW;
        } else {
            ringColor = Color.RED;
        }
        mRingPaint.setColor(ringColor);
    }

    /* ************************************************************************
     *                                Public API
     * ***********************************************************************/
    /**
     * @param percent range from 1 - 100
     */
    public void setPercentage(final float percent) {
        if (Float.compare(percent, 0f) == 0) {
            mPercentage = 0;
        } else if (percent > 100) {
            // Example: 250 becomes 50, while 200 becomes 0, which then shows as unknown. Negative
            // values fall through to the else branch unchanged.
            mPercentage = percent % 100;
        } else {
            mPercentage = percent;
        }
        // Only redraws. The size does not depend on the percentage.
        invalidate();
    }

    public void setStrokeWidth(final float strokeWidth) {
        mStrokeWidth = strokeWidth;
        // Only the paint changes here. The new width shows on the next draw.
        mRingPaint.setStrokeWidth(mStrokeWidth * mScaleFactor);
    }
}
