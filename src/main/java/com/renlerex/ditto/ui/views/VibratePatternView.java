/*
 * Draws a row of filled dots that stands for a VibrationType. VibrationViewUtils supplies how many
 * dots there are, the total gap width for measuring, and after which dots a big gap goes. The
 * type, radius and colour come from XML attributes. Radius and gaps are kept in dp and multiplied
 * by display density at measure and draw time. The setters recompute whatever depends on what they
 * change, then relayout and/or redraw.
 */
package com.renlerex.ditto.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.renlerex.ditto.R;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.ui.utils.VibrationViewUtils;

/**
 * Display the vibration pattern as a simple view consisting of dots and gaps. This is used to
 * visually represent the vibrations using dots and gaps between them indicating the type of
 * vibration
 */
public class VibratePatternView extends View {
    private static final float DEFAULT_DOT_RADIUS = 5f;
    /**
     * Gaps scale with the radius. Example: radius 5 gives a small gap of 2.5 and a big gap of 7.5,
     * both in dp.
     */
    private static final float SMALL_GAP_FACTOR = .5f;
    private static final float BIG_GAP_FACTOR = 1.5f;

    private int mDotCount;
    private Paint mPaint;
    /**
     * Replaced by the display density in init; 2 is only the starting value.
     */
    private float mScaleFactor = 2f;
    private VibrationType mVibType;
    private float mSmallGap;
    private float mBigGap;
    private float mDotRadius;
    private int mDotColor;

    public VibratePatternView(final Context context, final AttributeSet set) {
        super(context, set);
        final TypedArray ta = context.obtainStyledAttributes(set, R.styleable.VibrateViewElement,
                0, 0);
        try {
            // The attribute is an index into VibrationType.values(), defaulting to the first
            // constant. An index past the number of constants makes the lookup throw.
            mVibType = VibrationType.values()[ta.getInt(R.styleable.VibrateViewElement_vibrationType, 0)];
            mDotRadius = ta.getFloat(R.styleable.VibrateViewElement_dotRadius, DEFAULT_DOT_RADIUS);
            mDotColor = ta.getColor(R.styleable.VibrateViewElement_dotColor, getResources().getColor(R.color.dot_color));
        } finally {
            ta.recycle();
        }

        init();
    }

    private void init() {
        // Gaps derive from mDotRadius, so this has to run after the attributes are read.
        computeGapSize();
        mDotCount = VibrationViewUtils.getDotCount(mVibType);

        // Density is applied only in onMeasure and onDraw. Stored radius and gaps stay in dp.
        mScaleFactor = getResources().getDisplayMetrics().density;

        initPaint();
    }

    private void computeGapSize() {
        mSmallGap = mDotRadius * SMALL_GAP_FACTOR;
        mBigGap = mDotRadius * BIG_GAP_FACTOR;
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setColor(mDotColor);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Try for a width based on our minimum
        final float circleWidth = (2 * mDotRadius) * mDotCount;
        final float gapWidth = VibrationViewUtils.computeTotalGapWidth(mVibType, mDotRadius,
                mSmallGap, mBigGap);
        final float minw = circleWidth + gapWidth;
        final float widthPx = minw * mScaleFactor;

        // Whatever the width ends up being, ask for a height that would let the
        // dot painted
        final float minh = (4 * mDotRadius) * mScaleFactor;
        setMeasuredDimension((int) widthPx, (int) minh);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Saved for the restore below.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canvas.save();
        }
        // Moves the origin to the first dot's centre, (2r, 2r) in pixels, so each circle is drawn
        // at (0, 0) and the later translations step along the row.
        canvas.translate(mDotRadius * 2 * mScaleFactor, mDotRadius * 2 * mScaleFactor);
        int dotsLeft = mDotCount;
        // Counts down, so giveExtraSpace receives the number of dots remaining including the one
        // just drawn.
        while (dotsLeft > 0) {
            canvas.drawCircle(0f, 0f, mDotRadius * mScaleFactor, mPaint);
            // move one dot to right
            canvas.translate(mDotRadius * 2 * mScaleFactor, 0f);
            // space
            if (VibrationViewUtils.giveExtraSpace(mVibType, dotsLeft)) {
                // After each dot the origin moves one diameter, then one gap, so the next dot's
                // centre is a diameter plus a gap further right.
                canvas.translate(mBigGap * mScaleFactor, 0f);
            } else {
                canvas.translate(mSmallGap * mScaleFactor, 0f);
            }
            dotsLeft--;
        }

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canvas.restore();
        }
    }

    public void setPatternType(final VibrationType vibType) {
        mVibType = vibType;
        // The dot count follows the type. The width depends on both, so layout is requested as
        // well as a redraw.
        mDotCount = VibrationViewUtils.getDotCount(vibType);
        requestLayout();
        invalidate();
    }

    public void setRadius(final float radius) {
        mDotRadius = radius;
        // The gaps derive from the radius and must be updated before the new measure and draw.
        computeGapSize();
        requestLayout();
        invalidate();
    }

    public void setColor(final int color) {
        // Size is unaffected, so only a redraw is needed.
        mPaint.setColor(color);
        invalidate();
    }
}
