/*
 * Runs the tether settings screen: a list of delay choices topped by a header holding two
 * switches, one for the app's tether notification and one for phone tethering. onActivityCreated
 * finds the views, builds the adapter, applies the saved switch states and only then attaches
 * listeners, so restoring the states does not fire the listeners and write the values back. The
 * delay list takes taps only while at least one switch is on. A tap stores the delay index, asks a
 * running service to refresh, and logs the chosen delay in seconds.
 */
package com.renlerex.ditto.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.adapter.TetherAdapter;
import com.renlerex.ditto.ui.utils.TetherUtils;

import java.util.Arrays;
import java.util.List;

public class TetherFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = TetherFragment.class.getSimpleName();
	private static final String FRAGMENT_TAG = TetherFragment.class.getSimpleName();
	private TetherAdapter mAdapter;
	private ListView mDelayView;
	private Switch mDittoTetherController;
	private Switch mPhoneTetherController;
	/**
	 * True when either switch is checked. It is kept equal to the adapter's enabled state, and
	 * onItemClick reads it to ignore taps on a disabled list.
	 */
	private boolean mListEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.setting_tether, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        initView();
        initAdapter();
		// Must follow initAdapter because it calls mAdapter.setEnabled, and must precede
		// setListeners so that setChecked does not trigger the change listeners.
		setSavedTetherStatus();
		setListeners();
    }

    private void initAdapter() {
        // Array index i is shown at list position i + 1, because the header added in initView
        // occupies position 0.
        String[] delayStringArray = getResources().getStringArray(R.array.tether_delay_strings);
        List<String> delayList = Arrays.asList(delayStringArray);
        mAdapter = new TetherAdapter(getActivity(), delayList);
        mDelayView.setAdapter(mAdapter);
    }

    private void initView() {
        mDelayView = getView().findViewById(R.id.delay_list);

        // The list is passed as parent only for layout parameters and is not attached here;
        // addHeaderView makes the header row 0.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.setting_tether_header, mDelayView, false);
		mDittoTetherController = header.findViewById(R.id.tether_ditto_toggle_button);
		mPhoneTetherController = header.findViewById(R.id.tether_phone_toggle_button);

		mDelayView.addHeaderView(header);
    }

	private void setSavedTetherStatus() {
		boolean enableDittoTether = DittoDataWrapper.isNotificationEnabled(getActivity(), NotificationCategory.NOTIFICATION_TYPE_TETHER);
		mDittoTetherController.setChecked(enableDittoTether);

		boolean enablePhoneTether = TetherUtils.isPhoneTetherEnabled(getActivity().getApplicationContext());
		mPhoneTetherController.setChecked(enablePhoneTether);

		// For example, with the app switch off and the phone switch on, the list is still enabled.
		mListEnabled = enableDittoTether || enablePhoneTether;
		mAdapter.setEnabled(mListEnabled);
	}

	private void setListeners() {
        mDelayView.setOnItemClickListener(this);
		mDittoTetherController.setOnCheckedChangeListener(mDittoTetherChangedListener);
		mPhoneTetherController.setOnCheckedChangeListener(mPhoneTetherChangedListener);
    }

	/**
	 * Reuses a fragment already registered under FRAGMENT_TAG, and in that case the given bundle
	 * is not applied. A null bundle becomes an empty one for a new instance.
	 */
	public static TetherFragment getInstance(FragmentManager manager, Bundle bundle) {
		if(bundle == null) {
			bundle = new Bundle();
		}
		TetherFragment fragment = (TetherFragment) manager.findFragmentByTag(FRAGMENT_TAG);
		if(fragment == null) {
			fragment = newInstance(bundle);
		}
		return fragment;
	}

	private static TetherFragment newInstance(Bundle bundle) {
		TetherFragment fragment = new TetherFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected String getName() {
		return TAG;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position 0 is the header view, a tap outside its switches chooses no delay
		if(mListEnabled && position > 0) {
			// Converts list position to delay index, so a tap on position 3 stores index 2. When
			// no service instance exists, only the stored preference changes.
			TetherUtils.setPreferredDelay(getActivity(), position - 1);
			DittoService dittoService = DittoService.getInstance();
			if (dittoService != null) {
				dittoService.updateEnablesList();
			}

			mAdapter.notifyDataSetChanged();
			Bundle bundle = new Bundle(1);
			// The logged duration is read back from the stored preference rather than taken from
			// the tapped row.
			bundle.putInt(DittoAnalytics.DURATION, TetherUtils.getPreferredDelaySeconds(DittoApplication.getAppContext()));
			DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_CHANGED_TETHER_DELAY, bundle);
		}

    }

	@Override
	protected int getBackBtnDrawable() {
		return R.drawable.back_button_hamburger;
	}

	/**
	 * Unlike the phone switch listener, this one also asks the service to rebuild its enabled list
	 * after the setting is saved.
	 */
	private final CompoundButton.OnCheckedChangeListener mDittoTetherChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			DittoDataWrapper.setNotificationEnabled(getActivity(), NotificationCategory.NOTIFICATION_TYPE_TETHER, isChecked);
			if (getService() != null) {
				getService().updateEnablesList();
			}
			// Recomputed from both switches, so turning one off keeps the list usable while the
			// other is on.
			mListEnabled = isChecked || mPhoneTetherController.isChecked();
			mAdapter.setEnabled(mListEnabled);
		}
	};

	private final CompoundButton.OnCheckedChangeListener mPhoneTetherChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			TetherUtils.setPhoneTetherEnabled(getActivity().getApplicationContext(), isChecked);
			mListEnabled = isChecked || mDittoTetherController.isChecked();
			mAdapter.setEnabled(mListEnabled);
		}
	};
}
