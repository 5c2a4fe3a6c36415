/*
 * Draws a horizontal progress bar as a rounded outline. A translucent fill grows from the left
 * according to a fraction, and fixed branding text sits at the left, with both fill and text
 * clipped to the outline. onSizeChanged computes the outline and fill rectangles. onDraw rebuilds
 * the rounded path from them on each draw, and setFraction only moves the fill's right edge and
 * redraws. The dp constants become pixels through display density in init.
 */
package com.renlerex.ditto.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rounded progress bar with a branding text
 */
public class DittoProgressView extends View {
    private static final String DITTO_BRANDING = "Ditto";
    private static final int OUTLINE_MARGIN_DP = 4;
    private static final int TEXT_MARGIN_DP = 16;
    private static final int TEXT_SIZE_DP = 14;

    /**
     * Both are zero until the first onSizeChanged, and onDraw draws nothing while either is zero.
     */
    private int mWidth;
    private int mHeight;

    private Paint mOutlinePaint;
    private Paint mFillPaint;
    private Paint mTextPaint;
    private final RectF mOutlineRect = new RectF();
    private final RectF mFillRect = new RectF();
    private final Rect mTextBounds = new Rect();
    private Path mPath;
    // percent fill 0 to 1
    private float mFraction;
    private float mOutlineMargin;
    private float mTextMargin;

    public DittoProgressView(final Context context) {
        super(context);
        init(context);
    }

    public DittoProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DittoProgressView(final Context context,
                             final AttributeSet attrs,
                             final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DittoProgressView(final Context context,
                             final AttributeSet attrs,
                             final int defStyleAttr,
                             final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(@NonNull final Context context) {
        final float scaleFactor = context.getResources().getDisplayMetrics().density;
        // outline
        mOutlinePaint = new Paint();
        mOutlinePaint.setAntiAlias(true);
        mOutlinePaint.setColor(Color.BLACK);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        // A 2dp stroke converted to pixels.
        mOutlinePaint.setStrokeWidth(2 * scaleFactor);

        // fill
        mFillPaint = new Paint();
        mFillPaint.setAntiAlias(true);
        // Black with alpha 0x30, which gives a light translucent grey.
        mFillPaint.setColor(0x30000000);
        mFillPaint.setStyle(Paint.Style.FILL);

        // branding text
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(TEXT_SIZE_DP * scaleFactor);
        mTextPaint.setColor(0x80000000);
        // Measured once because the text and its size never change. onDraw uses the height for
        // vertical placement.
        mTextPaint.getTextBounds(DITTO_BRANDING, 0, DITTO_BRANDING.length(), mTextBounds);

        mOutlineMargin = OUTLINE_MARGIN_DP * scaleFactor;
        mTextMargin = TEXT_MARGIN_DP * scaleFactor;

        // round edge
        mPath = new Path();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (mWidth > 0 && mHeight > 0) {
            // rewind clears the path while keeping its storage, so each draw rebuilds the outline
            // from the current rectangle.
            mPath.rewind();
            // Uses half the full view height as the corner radius, so the bar has rounded ends.
            final float radius = mHeight / 2f;
            mPath.addRoundRect(mOutlineRect, radius, radius, Path.Direction.CW);
            // draw outline
            canvas.drawPath(mPath, mOutlinePaint);
            // now clip canvas and draw fill and text
            canvas.clipPath(mPath);
            // fill
            mFillRect.right = (mWidth - mOutlineMargin) * mFraction;
            canvas.drawRect(mFillRect, mFillPaint);
            // text
            canvas.drawText(DITTO_BRANDING, mTextMargin, mHeight - mTextBounds.height(), mTextPaint);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // The outline is inset by the margin on all sides so the stroke is not cut off at the view
        // edges.
        mOutlineRect.left = mOutlineMargin;
        mOutlineRect.top = mOutlineMargin;
        mOutlineRect.right = w - mOutlineMargin;
        mOutlineRect.bottom = h - mOutlineMargin;

        // Left, top and bottom are fixed per size. Only the right edge changes, in onDraw.
        mFillRect.left = mOutlineMargin;
        mFillRect.top = mOutlineMargin;
        mFillRect.bottom = h - mOutlineMargin;
    }

    public void setFraction(final float fraction) {
        // The value is not clamped. Values outside 0..1 are handled in onDraw by the clip and by
        // the empty-rectangle case.
        this.mFraction = fraction;
        invalidate();
    }
}
