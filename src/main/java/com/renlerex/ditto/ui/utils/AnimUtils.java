package com.renlerex.ditto.ui.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

/**
 * View animations built in code: show/hide pairs for the action bar status and the favourite
 * marks, and size changes that expand or collapse a view. All of them are view animations, so
 * clearPendingAnimation stops any of them, including one still waiting for its start.
 */
public class AnimUtils {

    private static final long FLASH_DURATION = 150;
    private static final long FADE_DURATION = 500;
    private static final long PULSE_DURATION = 250;
    private static final long RESIZE_DURATION = 300;

    /**
     * IN types make a view visible, OUT types leave it INVISIBLE, and PULSE_EFFECT keeps a visible
     * view pulsing until it is cleared.
     */
    public enum AnimationType {
        FLASH_IN,
        FLASH_OUT,
        FADE_IN,
        FADE_OUT,
        PULSE_IN,
        PULSE_OUT,
        PULSE_EFFECT
    }

    /**
     * Runs firstType on firstView, then secondType once the first has ended and delayMillis more
     * has passed (a negative delay adds nothing). An OUT second type closes firstView again, so
     * FLASH_IN then FLASH_OUT shows firstView for delayMillis. Any other second type runs on
     * secondView, e.g. PULSE_OUT on an add button then PULSE_IN on the tick replacing it.
     */
    public static void startAnimation(Context context, View firstView, View secondView,
                                      AnimationType firstType, AnimationType secondType, long delayMillis) {
        Animation first = createAnimation(firstType);
        Animation second = createAnimation(secondType);
        second.setStartOffset(first.getDuration() + Math.max(delayMillis, 0));

        if (isOut(secondType)) {
            AnimationSet set = new AnimationSet(false);
            set.addAnimation(first);
            set.addAnimation(second);
            start(firstView, set, true, secondType);
        } else {
            start(firstView, first, !isOut(firstType), firstType);
            start(secondView, second, true, secondType);
        }
    }

    /**
     * Stops the view's animation, whether running or still waiting to start. Its end step (hiding,
     * restoring the size) is skipped, and the view keeps its current visibility.
     */
    public static void clearPendingAnimation(View view) {
        Animation animation = view.getAnimation();
        if (animation != null) {
            // The end callback may be posted rather than run at once, so it is detached first;
            // otherwise it could hide the view after a new animation has shown it.
            animation.setAnimationListener(null);
        }
        view.clearAnimation();
    }

    public static void expandView(View view) {
        resize(view, true, false);
    }

    public static void collapseView(View view) {
        resize(view, false, false);
    }

    public static void expandWidth(View view) {
        resize(view, true, true);
    }

    public static void collapseWidth(View view) {
        resize(view, false, true);
    }

    private static boolean isOut(AnimationType type) {
        return type == AnimationType.FLASH_OUT || type == AnimationType.FADE_OUT
                || type == AnimationType.PULSE_OUT;
    }

    private static Animation createAnimation(AnimationType type) {
        Animation animation;
        switch (type) {
            case FLASH_IN:
                animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(FLASH_DURATION);
                break;
            case FLASH_OUT:
                animation = new AlphaAnimation(1f, 0f);
                animation.setDuration(FLASH_DURATION);
                break;
            case FADE_IN:
                animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(FADE_DURATION);
                break;
            case FADE_OUT:
                animation = new AlphaAnimation(1f, 0f);
                animation.setDuration(FADE_DURATION);
                break;
            case PULSE_IN:
                animation = scaleFromCenter(0f, 1f);
                animation.setDuration(PULSE_DURATION);
                break;
            case PULSE_OUT:
                animation = scaleFromCenter(1f, 0f);
                animation.setDuration(PULSE_DURATION);
                break;
            default:
                // PULSE_EFFECT: grows by a fifth and back, without end.
                animation = scaleFromCenter(1f, 1.2f);
                animation.setDuration(PULSE_DURATION * 2);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.REVERSE);
                break;
        }
        return animation;
    }

    private static Animation scaleFromCenter(float from, float to) {
        return new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    }

    /**
     * makeVisible shows the view first so the animation gets drawn; during its start offset the
     * animation holds its first frame. When endType is an OUT type the view is hidden at the end.
     */
    private static void start(final View view, Animation animation, boolean makeVisible,
                              final AnimationType endType) {
        clearPendingAnimation(view);
        if (makeVisible) {
            view.setVisibility(View.VISIBLE);
        }
        animation.setAnimationListener(new EndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (isOut(endType)) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Animates the height (or width) between 0 and the view's wrap-content size. The view is
     * VISIBLE while it grows and GONE once collapsed; at the end its size goes back to
     * WRAP_CONTENT. A view that is not visible is simply set GONE by a collapse.
     */
    private static void resize(final View view, final boolean expand, final boolean horizontal) {
        clearPendingAnimation(view);
        if (!expand && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.GONE);
            return;
        }
        final int fullSize;
        if (expand) {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            fullSize = horizontal ? view.getMeasuredWidth() : view.getMeasuredHeight();
        } else {
            fullSize = horizontal ? view.getWidth() : view.getHeight();
        }
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        setSize(params, horizontal, expand ? 0 : fullSize);
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The view keeps the ended animation and may apply its last frame again; the
                // size set by the end listener must stay.
                if (hasEnded()) {
                    return;
                }
                float fraction = expand ? interpolatedTime : 1 - interpolatedTime;
                setSize(params, horizontal, (int) (fullSize * fraction));
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(RESIZE_DURATION);
        animation.setAnimationListener(new EndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!expand) {
                    view.setVisibility(View.GONE);
                }
                setSize(params, horizontal, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.requestLayout();
            }
        });
        view.startAnimation(animation);
    }

    private static void setSize(ViewGroup.LayoutParams params, boolean horizontal, int size) {
        if (horizontal) {
            params.width = size;
        } else {
            params.height = size;
        }
    }

    private abstract static class EndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
