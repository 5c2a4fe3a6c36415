package com.renlerex.ditto.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renlerex.ditto.R;

/**
 * Image button that tints itself while pressed and keeps CENTER_INSIDE scaling.
 */
public class DittoImageButton extends ImageButton {
  private static final String TAG = DittoImageButton.class.getSimpleName();


  public DittoImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // The tint goes on at press down and comes off at release or when the gesture is cancelled.
        setColorFilter(getResources().getColor(R.color.disabled_filter_color));
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        setColorFilter(null);
        break;
    }

    // Passing every event on keeps normal click handling.
    return super.onTouchEvent(event);
  }

  @Override
  public void setScaleType(ImageView.ScaleType scaleType) {
    /**
     * Always use centre inside, whatever scale type is requested.
     */
    super.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
  }
}
