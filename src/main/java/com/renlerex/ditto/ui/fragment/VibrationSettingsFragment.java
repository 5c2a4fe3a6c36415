/*
 * Shows one screen for choosing a vibration pattern, either for a notification category or for one
 * favorite contact, depending on the fragment type in the arguments. Once the activity exists, the
 * arguments are read into fields, the views are bound and filled, and the list adapter is
 * attached, in that order. Tapping a row stores the chosen pattern through
 * NotificationCategoryFactory or ContactUtils, logs an analytics event and redraws the list. In
 * notification mode a switch turns the category on or off, and an overlay covers the options while
 * it is off.
 */
package com.renlerex.ditto.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.model.NotificationCategoryFactory;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.adapter.VibrationSettingsAdapter;
import com.renlerex.ditto.ui.utils.ContactUtils;
import com.renlerex.ditto.ui.utils.TetherUtils;

public class VibrationSettingsFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = VibrationSettingsFragment.class
			.getSimpleName();

	public static final String EXTRA_SUB_TITLE = "EXTRA_SUB_TITLE";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";

	/**
	 * Bundle keys read in parseAndSetArguments; the category key is read only in NOTIFICATION mode
	 * and the lookup key only in CONTACT mode.
	 */
	public static final String EXTRA_SELECTED_VIBRATION_TYPE = "EXTRA_SELECTED_VIBRATION_TYPE";
	public static final String EXTRA_NOTIFICATION_CATEGORY = "EXTRA_NOTIFICATION_CATEGORY";
	public static final String EXTRA_VIBRATION_FRAGMENT_TYPE = "EXTRA_VIBRATION_FRAGMENT_TYPE";
	public static final String EXTRA_FAVORITE_CONTACT_LOOKUP_KEY = "EXTRA_FAVORITE_CONTACT_LOOKUP_KEY";

	private TextView mTitleTextView;
	private TextView mSubTitleTextView;
	private ListView mVibrationOptions;
	private Switch mEnabledSwitch;
	private VibrationSettingsAdapter mAdapter;
	private View mOverlayView;

	/**
	 * The pattern starts from the arguments and is replaced on each row tap; of the category and
	 * the lookup key, only the one matching mVibrationFragmentType is filled from the arguments.
	 */
	private VibrationType mSelectedVibrationType;
	private NotificationCategory mNotificationCategory;
	private VibrationFragmentType mVibrationFragmentType;
	private String mFavoriteContactLookupKey;

	private static final String FRAGMENT_TAG = "FRAGMENT_TAG_SET_VIBRATION";

	/**
	 * If fm already holds an instance under FRAGMENT_TAG, that instance is returned and args is
	 * not applied to it; otherwise a new one is built with args, or with an empty Bundle when args
	 * is null.
	 */
	public static VibrationSettingsFragment getInstance(FragmentManager fm, Bundle args) {
		if (args == null) {
			args = new Bundle();
		}
		VibrationSettingsFragment fragment = (VibrationSettingsFragment) fm.findFragmentByTag(FRAGMENT_TAG);
		if (fragment == null) {
			fragment = newInstance(args);
		}
		return fragment;
	}

	private static VibrationSettingsFragment newInstance(Bundle args) {
		VibrationSettingsFragment fragment = new VibrationSettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String getFragmentTag() {
		return FRAGMENT_TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_vibration_settings,
				container, false);
	}

	@Override
	protected String getName() {
		return TAG;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments come first because initializeViews switches on mVibrationFragmentType, and the
		// adapter comes last because it attaches to the ListView that initializeViews looks up.
		parseAndSetArguments();
		initializeViews();
		setAdapter();
	}

	private void parseAndSetArguments() {
		Bundle argsBundle = getArguments();

		if (null != argsBundle) {
			mVibrationFragmentType = (VibrationFragmentType) argsBundle
					.getSerializable(EXTRA_VIBRATION_FRAGMENT_TYPE);
			mSelectedVibrationType = (VibrationType) argsBundle
					.getSerializable(EXTRA_SELECTED_VIBRATION_TYPE);
			switch (mVibrationFragmentType) {
			case NOTIFICATION:
				mNotificationCategory = (NotificationCategory) argsBundle
						.getSerializable(EXTRA_NOTIFICATION_CATEGORY);
				break;

			case CONTACT:
				mFavoriteContactLookupKey = argsBundle
						.getString(EXTRA_FAVORITE_CONTACT_LOOKUP_KEY);
				break;

			}
		} else {
			// With no arguments the error is logged locally and sent as an analytics error event,
			// and every field stays unset.
			LogHelper.logE(TAG, "Error parsing bundle arguments", null);
			Bundle args = new Bundle();
			args.putString(DittoAnalytics.ERROR, "parseAndSetArguments: Error parsing bundle arguments");
			DittoAnalytics
					.logEvent(
							DittoAnalytics.ANALYTICS_EVENTS.EVENT_ERRORS,
							args);
		}
	}

	private void initializeViews() {
		mTitleTextView = getView().findViewById(
				R.id.vibration_settings_toggle_text);
		mSubTitleTextView = getView().findViewById(
				R.id.vibration_settings_sub_header_text);
		mVibrationOptions = getView().findViewById(
				R.id.vibration_settings_options);
		mEnabledSwitch = getView().findViewById(
				R.id.vibration_settings_toggle_button);
		mOverlayView = getView().findViewById(R.id.vibration_overlay_view);

		mTitleTextView.setText(getTitleText());
		mSubTitleTextView.setText(getSubTitleText());

		switch (mVibrationFragmentType) {
		case NOTIFICATION:
			// The general timer category gets no switch, so it cannot be turned off from this
			// screen.
			if (mNotificationCategory == NotificationCategory.NOTIFICATION_TYPE_GENERAL_TIMER) {
				mEnabledSwitch.setVisibility(View.GONE);
			} else {
				mEnabledSwitch.setVisibility(View.VISIBLE);
				mEnabledSwitch
						.setChecked(NotificationCategoryFactory
								.isNotificationEnabled(getActivity(),
										mNotificationCategory));
				// The overlay follows the stored enabled state: when disabled it covers the
				// options, and when enabled it is hidden.
				setOverlay(mEnabledSwitch.isChecked());
			}
			break;

		case CONTACT:
			mEnabledSwitch.setVisibility(View.GONE);
			break;

		}

		// The listener is attached only after the setChecked above, so loading the stored state
		// does not fire onCheckedChanged and is not written back or logged.
		mEnabledSwitch.setOnCheckedChangeListener(this);
	}

	private void setAdapter() {
		mAdapter = new VibrationSettingsAdapter(getActivity(),
				R.layout.vibration_setting_item);
		mAdapter.setSelectedVibrationType(mSelectedVibrationType);
		mVibrationOptions.setAdapter(mAdapter);
		mVibrationOptions.setOnItemClickListener(this);
	}

	private String getTitleText() {
		return getArguments().getString(EXTRA_TITLE);
	}

	private String getSubTitleText() {
		return getArguments().getString(EXTRA_SUB_TITLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position indexes VibrationType.values(), so the adapter's rows must follow the
		// enum's declaration order; for example, position 0 picks the first constant.
		mSelectedVibrationType = VibrationType.values()[position];
		setVibrationType(mSelectedVibrationType);
		LogHelper.logD(TAG, "The vibration type is now "
				+ mSelectedVibrationType.toString());
		resetAdapter();
	}

	/**
	 * Stores the pattern for the current mode, then logs an analytics event with its string
	 * pattern; only the notification event also carries the category name. The analytics values
	 * read mSelectedVibrationType, which onItemClick sets to vibType just before the call.
	 */
	private void setVibrationType(VibrationType vibType) {
		Bundle args = new Bundle();
		switch (mVibrationFragmentType) {
		case NOTIFICATION:
			NotificationCategoryFactory.setNotificationVibrationType(
					getActivity(), mNotificationCategory, vibType);
			// The service rebuilds its pattern list only after the category's new pattern has been
			// stored.
			updateVibrationSetting();
			
			args.putString(DittoAnalytics.NOTIFICATION_NAME, mNotificationCategory.getEventName());
			args.putString(DittoAnalytics.VIBRATION_PATTERN, mSelectedVibrationType.getStringPattern());
			DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_CHANGED_NOTIFICATION_VIBRATION_PATTERN, args);
			break;

		case CONTACT:
			ContactUtils.addVibrationTypeForContact(getActivity(),
					mFavoriteContactLookupKey, mSelectedVibrationType);
			
			args.putString(DittoAnalytics.VIBRATION_PATTERN, mSelectedVibrationType.getStringPattern());
			DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_CHANGED_FAVORITE_VIBRATION_PATTERN, args);
			break;

		}
	}

	private void resetAdapter() {
		// notifyDataSetChanged makes the ListView redraw its rows so they reflect the new
		// selection.
		mAdapter.setSelectedVibrationType(mSelectedVibrationType);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * When shouldOverlay is false (the category is disabled), the overlay is shown and raised
	 * above its siblings; when it is true, the overlay is hidden.
	 */
	private void setOverlay(boolean shouldOverlay) {
		if (!shouldOverlay) {
			mOverlayView.setVisibility(View.VISIBLE);
			mOverlayView.bringToFront();
		} else {
			mOverlayView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only NOTIFICATION is handled; in CONTACT mode the switch is hidden, so no toggle reaches
		// here.
		switch (mVibrationFragmentType) {
		case NOTIFICATION:
			if (mNotificationCategory == NotificationCategory.NOTIFICATION_TYPE_TETHER) {
				// The tether category logs a toggle value of -1 for off and 1 for on and switches
				// phone tethering directly; other categories log the same -1/1 value together with
				// the category's event name.
				DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_TOGGLE_TETHER, isChecked == false ? -1 : 1);
				TetherUtils.setPhoneTetherEnabled(getActivity().getApplicationContext(),
						isChecked);
			} else {
				Bundle args = new Bundle();
				args.putString(DittoAnalytics.NOTIFICATION_NAME, mNotificationCategory.getEventName());
				DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_TOGGLED_SPECIFIC_NOTIFICATION,
						isChecked == false ? -1 : 1, args);
			}

			// In both cases the enabled flag is then stored, the service rebuilds its enabled
			// list, and the overlay is updated to match.
			NotificationCategoryFactory.setNotificationEnabled(getActivity(),
					mNotificationCategory, isChecked);

			getService().updateEnablesList();
			setOverlay(isChecked);
			break;

		}

	}

	/**
	 * Asks the service to rebuild its pattern list; setVibrationType calls this after storing a
	 * notification category's pattern.
	 */
	public void updateVibrationSetting() {
		getService().updateDittoPatternList();
	}

	/**
	 * Selects which target this screen edits and which argument identifies it.
	 */
	public enum VibrationFragmentType {
		NOTIFICATION, CONTACT
	}

}
