/*
 * Support page shown in a web view, built on WebViewFragment by supplying the address, enabling
 * JavaScript and setting a back button. A view event is logged each time the fragment is created,
 * and the web view's cache and cookies are cleared when it is destroyed.
 */
package com.renlerex.ditto.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.renlerex.ditto.analytics.DittoAnalytics;

public class SupportFragment extends WebViewFragment{

    public static final String FRAGMENT_TAG = SupportFragment.class.getSimpleName();

    @NonNull
    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_VIEWED_SIMPLE_MATTERS_SUPPORT);
    }

    @Override
    public void onDestroy() {
        // Clearing happens before the base class's own teardown runs.
        clearCacheAndCookies();
        super.onDestroy();
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    @Override
    protected String getUrl() {
        return "https://company.example/support/";
    }

    @Override
    protected boolean enableJavascript() {
        return true;
    }

    @Override
    protected String getName() {
        return FRAGMENT_TAG;
    }

    @Override
    protected View.OnClickListener getBackBtnListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        };
    }

}
