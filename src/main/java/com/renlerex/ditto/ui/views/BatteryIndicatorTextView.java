/*
 * Draws the parent's battery ring and then places the percentage text, or the "unknown" string,
 * centred over it. The text size is recalculated on every draw as a quarter of the ring's height,
 * and the text is measured so it can be centred both ways.
 */
package com.renlerex.ditto.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.renlerex.ditto.R;

/**
 * Display a simple battery indicator view with percentage overlay
 */
public class BatteryIndicatorTextView extends BatteryIndicatorView {
    /**
     * Only the starting size. onDraw replaces it on every draw based on the ring size.
     */
    private static final float TEXT_SIZE = 32f;
    private Paint mTextPaint;
    private Rect mTextBounds;

    /* ************************************************************************
     *                                LifeCycle
     * ***********************************************************************/
    public BatteryIndicatorTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /* ************************************************************************
     *                                Internals
     * ***********************************************************************/
    private void init() {
        mTextPaint = new Paint();
        // mScaleFactor is already set here, because the superclass constructor ran its own init
        // first.
        mTextPaint.setTextSize(TEXT_SIZE * mScaleFactor);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.dark_grey));
        mTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        mTextBounds = new Rect();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Adds nothing, so measuring still yields the superclass's square size and ring bounds.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /* ************************************************************************
     *                                Drawing
     * ***********************************************************************/
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // draw the text
        final String percentText = getPercentageText();
        // center the text
        mTextPaint.setTextSize(mCircleBounds.height() / 4f);
        // Measured after the size is set, so the bounds match the glyphs that are actually drawn.
        mTextPaint.getTextBounds(percentText, 0, percentText.length(), mTextBounds);
        final float textWidth = mTextBounds.width();
        final float textHeight = mTextBounds.height();

        // Example: on a 200px square view the ring bounds are 140px tall, so the text size is 35.
        // If "50%" measures 60×25, x = 100-30 = 70 and the baseline y = 100+12.5 = 112.5, which
        // centres the glyph box on the view.
        final float xText = (getWidth() / 2) - (textWidth / 2);
        final float yText = (getHeight() / 2) + (textHeight / 2);
        canvas.drawText(percentText, xText, yText, mTextPaint);
    }
}
