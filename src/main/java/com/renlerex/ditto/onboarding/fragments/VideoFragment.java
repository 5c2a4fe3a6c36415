/*
 * Provides video playback for onboarding pages: a subclass inflates its layout, passes its
 * container, VideoView, overlay and play button to setVideoViews, and supplies the URI and aspect
 * ratio. The container is sized from its laid-out width, the play button appears once the video is
 * prepared, and pressing play hides the overlay after a short delay. Tapping the container,
 * leaving the page or stopping the fragment halts playback and brings the overlay and play button
 * back. A single main-thread Handler posts the delayed overlay removal, so stopVideo can cancel
 * it.
 */
package com.renlerex.ditto.onboarding.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Base class for onboarding fragments that show a video.
 */
abstract class VideoFragment extends OnboardingBaseFragment {

    /**
     * Delay between pressing play and hiding the overlay.
     */
    private static final long OVERLAY_REMOVAL_DELAY_MILLIS = 500;
    private final Handler mHandler = new Handler();

    private View mVideoContainer;
    private VideoView mVideoView;
    private View mOverlay;
    private View mPlayButton;

    /**
     * The isAdded check skips the change when the delayed post runs after the fragment has been
     * detached.
     */
    private final Runnable mRemoveOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                mOverlay.setVisibility(View.GONE);
            }
        }
    };

    private final View.OnClickListener mPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mVideoView.start();
            mPlayButton.setVisibility(View.GONE);
            // The overlay stays up briefly after start and is hidden by mRemoveOverlayRunnable
            // after OVERLAY_REMOVAL_DELAY_MILLIS.
            mHandler.postDelayed(mRemoveOverlayRunnable, OVERLAY_REMOVAL_DELAY_MILLIS);
        }
    };

    private final View.OnClickListener mVideoContainerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopVideo(true);
        }
    };

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mPlayButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * At the end of playback, shows the overlay and play button again so the video can be
     * replayed.
     */
    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mPlayButton.setVisibility(View.VISIBLE);
            mOverlay.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Stops without reloading the URI; a later setVideoViews call sets the URI again.
     */
    @Override
    public void onStop() {
        stopVideo(false);
        super.onStop();
    }

    /**
     * Leaving the page stops playback and reloads the URI so play works when the user comes back.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            stopVideo(true);
        }
    }

    /**
     * Must be called once the given views exist. It sets the video source and listeners and sizes
     * the container for the subclass's aspect ratio.
     */
    protected void setVideoViews(@NonNull View videoContainer, @NonNull VideoView videoView, @NonNull View overlay, @NonNull View playButton) {
        mVideoContainer = videoContainer;
        mVideoView = videoView;
        mOverlay = overlay;
        mPlayButton = playButton;

        mPlayButton.setOnClickListener(mPlayClickListener);
        MediaController mediaController = new MediaController(getActivity());
        mediaController.setAnchorView(mVideoView);
        mVideoView.setVideoURI(getVideoUri());
        // Layout is not known yet, so the container size is fixed on the first pre-draw with a
        // non-zero width. The listener then removes itself so the sizing runs only once.
        mVideoContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int containerWidth = mVideoContainer.getWidth();
                if (containerWidth != 0) {
                    mVideoContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    ViewGroup.LayoutParams containerLayoutParams = mVideoContainer.getLayoutParams();
                    containerLayoutParams.width = containerWidth;
                    // The height comes from the width divided by the ratio and truncated to an
                    // int; for example, a width of 1080 and a ratio of 16/9 give 607.5, so the
                    // height is 607.
                    containerLayoutParams.height = (int) (containerWidth / getVideoAspectRatio());
                    mVideoContainer.setLayoutParams(containerLayoutParams);
                    mVideoView.setVisibility(View.VISIBLE);
                    mOverlay.setVisibility(View.VISIBLE);
                }
                // Returning true lets the current draw go ahead, even on a pass with zero width.
                return true;
            }
        });
        mVideoView.setOnPreparedListener(mPreparedListener);
        mVideoView.setOnCompletionListener(mCompletionListener);
        mVideoContainer.setOnClickListener(mVideoContainerClickListener);
    }

    /**
     * Does nothing unless a video is playing. setUri reloads the source after stopPlayback so that
     * play can start the video again.
     */
    private void stopVideo(boolean setUri) {
        if (mVideoView != null && mVideoView.isPlaying()) {
            // A pending overlay removal from play would hide the overlay brought back here.
            mHandler.removeCallbacks(mRemoveOverlayRunnable);
            mVideoView.stopPlayback();
            mOverlay.setVisibility(View.VISIBLE);
            mPlayButton.setVisibility(View.VISIBLE);
            if (setUri) {
                mVideoView.setVideoURI(getVideoUri());
            }
        }
    }

    /**
     * Source that the subclass plays, read at setup and each time playback is reset with a reload.
     */
    abstract Uri getVideoUri();

    /**
     * Width divided by height of the video, used to set the container height; it must not be zero.
     */
    abstract float getVideoAspectRatio();
}
