/*
 * Runs the onboarding page that plays the bundled battery-assembly video and offers a Continue
 * button. The subclass supplies the layout, the video URI, a 16:9 aspect ratio and the container,
 * video, overlay and play-button views. VideoFragment receives them through setVideoViews.
 */
package com.renlerex.ditto.onboarding.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.onboarding.OnboardingActivity;
import com.renlerex.ditto.onboarding.OnboardingConstants;

public class InstallBatteryFragment extends VideoFragment {

    private static final String TAG = InstallBatteryFragment.class.getSimpleName();
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_INSTALL_BATTERY";

    public static InstallBatteryFragment getInstance(FragmentManager fragmentManager, Bundle arguments) {
        if (arguments == null) arguments = new Bundle();
        InstallBatteryFragment fragment = (InstallBatteryFragment)
                fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = newInstance(arguments);
        }
        return fragment;
    }

    private static InstallBatteryFragment newInstance(Bundle arguments) {
        InstallBatteryFragment instance = new InstallBatteryFragment();
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public OnboardingConstants.PageType getPageType() {
        return OnboardingConstants.PageType.INSTALL_BATTERY_PAGE;
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    protected float getVideoAspectRatio() {
        // 16/9 ≈ 1.778, the width-to-height ratio handed to VideoFragment.
        return 16f/9f;
    }

    @Override
    protected Uri getVideoUri() {
        return Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.ditto_battery_assembly);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Advances by casting the host to OnboardingActivity, so any other host activity makes the
        // cast throw.
        view.findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnboardingActivity)getActivity()).showNext();
            }
        });

        View videoContainer = view.findViewById(R.id.video_container);
        VideoView videoView = view.findViewById(R.id.video_view);
        View overlayView = view.findViewById(R.id.overlay);
        View playButton = view.findViewById(R.id.play_button);
        // All four views come from this page's layout and are handed to VideoFragment for
        // playback.
        setVideoViews(videoContainer, videoView, overlayView, playButton);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboardng_fragment_connect_battery, container, false);
    }
}
