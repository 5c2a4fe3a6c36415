/*
 * Shows the onboarding welcome page. The start button asks the hosting OnboardingActivity to show
 * the next page, and the purchase link opens a product web page through an ACTION_VIEW intent.
 * After inflation the video container, video view, overlay and play button go to setVideoViews.
 * The video source and its aspect ratio are supplied through overrides. Callers obtain instances
 * from getInstance, which reuses a fragment already registered under FRAGMENT_TAG before building
 * a new one.
 */
package com.renlerex.ditto.onboarding.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.onboarding.OnboardingActivity;
import com.renlerex.ditto.onboarding.OnboardingConstants;

public class WelcomeFragment extends VideoFragment {

    /**
     * getInstance looks up an existing fragment by this tag, so the lookup succeeds only if the
     * fragment was added under this exact string.
     */
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_WELCOME";
    private static final String TAG = WelcomeFragment.class.getSimpleName();

    private final View.OnClickListener mPurchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Uri uri = Uri.parse("https://vendor.example/products/wearable");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(intent);
        }
    };

    /**
     * The cast requires the host activity to be an OnboardingActivity; any other host throws
     * ClassCastException on click.
     */
    private final View.OnClickListener mStartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((OnboardingActivity)getActivity()).showNext();
        }
    };

    /**
     * A null bundle becomes an empty one, so a new fragment never has null arguments. When a
     * fragment with the tag already exists it is returned as is and the passed bundle is not
     * applied to it. The cast throws if a different fragment type holds the tag.
     */
    public static WelcomeFragment getInstance(FragmentManager fm, Bundle bundle) {
        if(bundle == null) {
            bundle = new Bundle();
        }
        WelcomeFragment frag = (WelcomeFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if(frag == null) {
            frag = WelcomeFragment.newInstance(bundle);
        }
        return frag;
    }

    private static WelcomeFragment newInstance(Bundle bundle) {
        WelcomeFragment frag = new WelcomeFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        return inflater.inflate(R.layout.onboarding_fragment_welcome,
                container, false);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Button startButton = view.findViewById(R.id.welcome_frag_start_button);
        startButton.setOnClickListener(mStartClickListener);

        View purchaseLink = view.findViewById(R.id.purchase_link);
        purchaseLink.setOnClickListener(mPurchaseClickListener);

        View videoWatchContainer = view.findViewById(R.id.video_container);
        VideoView videoView = view.findViewById(R.id.video_view);
        View overlay = view.findViewById(R.id.overlay);
        View playButton = view.findViewById(R.id.play_button);
        // The four views must exist in the layout; a missing id gives null here.
        setVideoViews(videoWatchContainer, videoView, overlay, playButton);
    }

    @Override
    public OnboardingConstants.PageType getPageType() {
        return OnboardingConstants.PageType.WELCOME_PAGE;
    }

    @Override
    protected float getVideoAspectRatio() {
        // Gives a width-to-height ratio of about 1.778.
        return 16f / 9f;
    }

    @Override
    protected Uri getVideoUri() {
        return Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.app_intro);
    }
}
